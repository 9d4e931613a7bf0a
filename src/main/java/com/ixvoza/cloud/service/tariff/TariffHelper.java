/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.ixvoza.cloud.service.tariff;

class TariffHelper {
}
