/*
 * Loads locations from the feed and filters them by the customer's UUID, giving either all
 * matching locations or the first one flagged as billing as the primary location.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.interfaces.ILocationDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.json.PlainIterator;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocationJsonStore extends BaseJsonStore<Location> implements ILocationDataStore<Location> {
    public LocationJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    public IResultIterator<Location> getLocationsForCustomer(Customer customer) {
        List<Location> locations = new ArrayList<>();
        String customerUuid = customer.getUuid();

        for (Location location : items) {
            // Each location must carry a non-null customer reference, and the customer argument
            // must be non-null.
            if (location.getCustomerRef().equals(customerUuid)) {
                locations.add(location);
            }
        }

        // The list is local to this call, so no copy is needed.
        return new PlainIterator<Location>(locations, false);
    }

    @Override
    public Location getPrimaryLocation(Customer customer) {
        String customerUuid = customer.getUuid();

        for (Location location : items) {
            // The primary location is the first billing location in load order. The result is null
            // when the customer has none.
            if (location.getCustomerRef().equals(customerUuid) && location.isBilling()) {
                return location;
            }
        }

        return null;
    }

    @Override
    protected Class<Location> getModelClass() {
        return Location.class;
    }
}
