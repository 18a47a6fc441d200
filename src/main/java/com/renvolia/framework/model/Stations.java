/*
 * Turns the "stations" JSON array into Station wrappers, one per element in array order;
 * getStation throws IndexOutOfBoundsException for an index outside the list.
 */
package com.renvolia.framework.model;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The stations of assets/config.json, in their order there.
 */
public class Stations {

    private final ArrayList<Station> stations = new ArrayList<>();

    public Stations(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            stations.add(new Station(json.optJSONObject(i)));
        }
    }

    public ArrayList<Station> getStations() {
        return stations;
    }

    public Station getStation(int index) {
        return stations.get(index);
    }
}
