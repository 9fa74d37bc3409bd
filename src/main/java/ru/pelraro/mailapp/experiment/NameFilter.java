package ru.pelraro.mailapp.experiment;

/**
 * Accepts when the condition names the flavor of this build (the flavor is baked in, as in
 * FlavorResolver).
 */
class NameFilter implements ExperimentFilter {

    private static final String FLAVOR = "example_co";

    private final String name;

    public NameFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean accept() {
        return FLAVOR.equalsIgnoreCase(name);
    }
}
