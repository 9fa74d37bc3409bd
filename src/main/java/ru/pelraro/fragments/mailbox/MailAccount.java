/*
 * Mutable holder for an account's id, name and email.
 */
package ru.pelraro.fragments.mailbox;

public class MailAccount {

    private String id;
    private String name;
    private String email;

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getEmail() {
	return email;
    }

    public void setEmail(String email) {
	this.email = email;
    }

    /**
     * Returns only the name, so anything that prints an account shows just its name, or null when
     * no name was set.
     */
    @Override
    public String toString() {
	return this.name;
    }
}
