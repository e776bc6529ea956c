/* Stand-in for the MSA OAID SDK's listener: told once the device ids are known. */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
