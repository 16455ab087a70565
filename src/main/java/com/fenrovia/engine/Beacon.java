/*
 * Holds one beacon's BLE identifier, its only state in this code.
 */
package com.fenrovia.engine;

class Beacon {
    String bleId;
}
