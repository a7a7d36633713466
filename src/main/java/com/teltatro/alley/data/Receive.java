/*
 * Serializable holder of a receiver's name, address and phone, exposed only through getters, so
 * the class itself never changes them.
 */
package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * Who receives a physical order, and where.
 */
public class Receive implements Serializable {
    private String name;
    private String address;
    private String phone;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }
}
