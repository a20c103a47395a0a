package app.contacts;

import java.util.ArrayList;

/**
 * The contacts of one day's customers for a message to all of them: parallel lists of names,
 * phone numbers and message texts, one entry per customer.
 */
public class ContactList {
    private ArrayList<String> names;
    private ArrayList<String> phoneNumbers;
    private ArrayList<String> texts;

    /**
     * The lists are kept as given, not copied. Index i in each list is the same customer, so all
     * three must be the same length.
     */
    public ContactList(ArrayList<String> names, ArrayList<String> phoneNumbers, ArrayList<String> texts) {
        this.names = names;
        this.phoneNumbers = phoneNumbers;
        this.texts = texts;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public ArrayList<String> getTexts() {
        return texts;
    }
}
