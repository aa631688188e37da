/*
 * Provides fixed contact entries: a headquarters entry and a district list chosen by the text of a
 * headquarters address. Each entry is an immutable name, multi-line address, phone number and geo
 * string, built only through the private factory. getList picks one of two hard-coded groups by
 * testing the address for a substring, and returns an empty list when neither matches. Each call
 * builds new objects and a new list, so callers may change the returned list freely.
 */
package com.renvovia.pbso.models;

import java.util.ArrayList;
import java.util.List;

public class ContactModel {

    /**
     * Public final fields set once in the constructor; address uses \n to separate street and city
     * lines, and geo is two comma-separated numbers or empty.
     */
    public final String name;
    public final String address;
    public final String phone;
    public final String geo;

    /**
     * Private, so instances come only from create(), which the two public static methods use.
     */
    private ContactModel(String name, String address, String phone, String geo) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.geo = geo;
    }

    private static ContactModel create(String name, String address, String phone, String geo) {
        return new ContactModel(name, address, phone, geo);
    }

    /**
     * The name is empty and a new instance is returned on every call.
     */
    public static ContactModel getHeadquarter() {
        return create("", "100 Example Street\nSampletown, ST 00000", "(555) 010-0100", "10.00,-20.00");
    }

    public static List<ContactModel> getList() {
        List<ContactModel> result = new ArrayList<>();

        // the district list depends on the headquarter address
        String address = "100 Example Street\nSampletown, ST 00000";
        // Only the first matching branch is used; the Palm Beach test runs before the Newport
        // test.
        if (address.contains("Palm Beach")) {
            result.add(create("District 1 - Sample Area 1",
                    "101 Example Road\nSampletown, ST 00001",
                    "(555) 010-0001",
                    "10.01,-20.01"));
            result.add(create("District 2 - Sample Area 2",
                    "102 Example Road\nSampletown, ST 00002",
                    "(555) 010-0002",
                    "10.02,-20.02"));
            result.add(create("District 3 - Sample Area 3",
                    "103 Example Road\nSampletown, ST 00003",
                    "(555) 010-0003",
                    "10.03,-20.03"));
            result.add(create("District 4 - Sample Area 4",
                    "104 Example Road\nSampletown, ST 00004",
                    "(555) 010-0004",
                    "10.04,-20.04"));
            // Some names use an en dash where others use a hyphen, so code matching names by exact
            // text must use the same character.
            result.add(create("District 5 – Sample Area 5",
                    "105 Example Road\nSampletown, ST 00005-0005",
                    "(555) 010-0005",
                    "10.05,-20.05"));
            result.add(create("District 6 – Sample Area 6",
                    "106 Example Road\nSampletown, ST 00006",
                    "(555) 010-0006",
                    "10.06,-20.06"));
            result.add(create("District 7 - Sample Area 7",
                    "107 Example Road\nSampletown, ST 00007",
                    "(555) 010-0007",
                    "10.07,-20.07"));
            result.add(create("District 8 - Sample Area 8",
                    "108 Example Road\nSampletown, ST 00008",
                    "(555) 010-0008",
                    "10.08,-20.08"));
            result.add(create("District 9 - Sample Area 9",
                    "109 Example Road\nSampletown, ST 00009",
                    "(555) 010-0009",
                    "10.09,-20.09"));
            result.add(create("District 10 - Sample Area 10",
                    "110 Example Road\nSampletown, ST 00010",
                    "(555) 010-0010",
                    "10.10,-20.10"));
            result.add(create("District 11 - Sample Area 11",
                    "111 Example Road\nSampletown, ST 00011",
                    "(555) 010-0011",
                    "10.11,-20.11"));
            result.add(create("District 12 - Sample Area 12",
                    "112 Example Road\nSampletown, ST 00012",
                    "(555) 010-0012",
                    "10.12,-20.12"));
            result.add(create("District 13 - Sample Area 13",
                    "113 Example Road\nSampletown, ST 00013",
                    "(555) 010-0013",
                    "10.13,-20.13"));
            result.add(create("District 14 - Sample Area 14",
                    "114 Example Road\nSampletown, ST 00014",
                    "(555) 010-0014",
                    "10.14,-20.14"));
            // Addresses are free text; this one carries a suite on the street line, and the next
            // has a trailing comma before the line break.
            result.add(create("District 15 - Sample Area 15",
                    "115 Example Road, Suite 300\nSampletown, ST 00015",
                    "(555) 010-0015",
                    "10.15,-20.15"));
            result.add(create("District 16 – Sample Area 16",
                    "116 Example Road,\nSampletown, ST 00016",
                    "(555) 010-0016",
                    "10.16,-20.16"));
        } else if (address.contains("Newport")) {
            // Entries in this group have empty address and geo strings, so code showing or parsing
            // those fields must accept empty values.
            result.add(create("Police: Non-Emergency",
                    "",
                    "(555) 010-0201",
                    ""));
            result.add(create("Magistrates",
                    "",
                    "(555) 010-0202",
                    ""));
        }
        // Empty when the address contains neither substring; the list is a new ArrayList on each
        // call.
        return result;
    }

}
