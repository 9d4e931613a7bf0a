/*
 * Maps each service constant to a fixed lowercase tag string, which toString returns in place of
 * the constant name, so string concatenation yields the tag.
 */
package com.ixvoza.cloud.utils;

public enum ServiceTag {

    VF_HAP("vf-hap"),
    VF_LIFECYCLE("vf-lifecycle"),
    VF_CONFIG_SERVER("vf-config-server"),
    VF_PROXY("vf-proxy"),
    VF_CLOUD_DV("vf-cloud-dv"),
    VF_CLOUD_DV_EXT("vf-cloud-dvext"),
    VF_CLOUD_RPG("vf-cloud-rpg"),
    VF_CLOUD_ATP("vf-cloud-atp"),
    VF_CLOUD_TARIFF("vf-cloud-tariff");

    private String value;

    private ServiceTag(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
