package com.ellador.aitoytools.bean;

import java.util.Objects;

/**
 * A saved toy. Two with the same name and mac are the same toy, so a saved list finds it again.
 */
public class DevicesInfo {

    private String name;
    private String mac;

    public DevicesInfo(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DevicesInfo)) {
            return false;
        }
        DevicesInfo other = (DevicesInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(mac, other.mac);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mac);
    }
}
