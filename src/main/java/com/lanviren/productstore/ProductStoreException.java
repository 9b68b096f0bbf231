/*
 * Checked exception with a message, thrown for unusable billing service responses in this package.
 */
package com.lanviren.productstore;

public class ProductStoreException extends Exception {
    public ProductStoreException(String message) {
        super(message);
    }
}
