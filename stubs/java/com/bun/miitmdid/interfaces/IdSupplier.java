/* Stand-in for the MSA OAID SDK's id supplier (device-ID service): the ids it has, none here. */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
