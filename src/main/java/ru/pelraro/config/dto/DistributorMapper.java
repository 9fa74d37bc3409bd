/*
 * Converts distributor settings into Distributor objects, each with a name, build info and a list
 * of variables. Variable indexes run on across distributors in input order, so the whole result
 * shares one numbering: mapDistributors keeps a running offset and passes it to mapDistributor,
 * which hands it to mapVariables.
 */
package ru.pelraro.config.dto;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.AppSettings.AppSettingsSections.DistributorSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.DistributorSettings.BuildInfoSettings;
import ru.pelraro.mailapp.AppSettings.AppSettingsSections.DistributorSettings.VariableSettings;
import ru.pelraro.mailbox.content.Distributor;

public class DistributorMapper {

    public List<Distributor> mapDistributors(List<DistributorSettings> input) {
        List<Distributor> result = new ArrayList<>();
        int index = 0;
        for (DistributorSettings distributorSettings : input) {
            Distributor distributor = mapDistributor(distributorSettings, index);
            result.add(distributor);
            // The offset grows by this distributor's variable count, so with two distributors of 3
            // and 2 variables the first gets indexes 0 to 2 and the second 3 to 4.
            index += distributor.getVariablies().size();
        }
        return result;
    }

    private Distributor mapDistributor(DistributorSettings input, int index) {
        Distributor.BuildInfo.Builder infoBuilder = Distributor.BuildInfo.newBuilder();

        BuildInfoSettings buildInfo = input.getBuildInfo();
        // Without build info the builder is built with nothing set, so the Distributor still
        // receives a BuildInfo object.
        if (buildInfo != null) {
            infoBuilder.setBoard(buildInfo.getBoard())
                    .setBootloader(buildInfo.getBootloader())
                    .setBrand(buildInfo.getBrand())
                    .setDevice(buildInfo.getDevice())
                    .setFingerprint(buildInfo.getFingerprint())
                    .setHardware(buildInfo.getHardware())
                    .setManufacturer(buildInfo.getManufacturer())
                    .setModel(buildInfo.getModel())
                    .setProduct(buildInfo.getProduct())
                    .setTags(buildInfo.getTags())
                    .setTime(buildInfo.getTime());
        }

        Distributor.BuildInfo info = infoBuilder.build();

        List<Distributor.Variable> variables = mapVariables(input.getVariables(), index);

        return new Distributor(input.getName(), info, variables);
    }

    @NonNull
    private List<Distributor.Variable> mapVariables(List<VariableSettings> input, int index) {
        List<Distributor.Variable> variables = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            VariableSettings variableSettings = input.get(i);
            // Each variable's index is the starting offset plus its position in this distributor's
            // list.
            variables.add(new Distributor.Variable(variableSettings.getName(), variableSettings.getValue(), index + i));
        }
        return variables;
    }
}
