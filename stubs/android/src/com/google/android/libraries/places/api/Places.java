// Stand-in for the Google Places SDK (not served by the registry): answers autocomplete from the
// address data file places-addresses.json (a Java resource). An address is predicted when every
// typed word starts one of its words, it lies in the request's country and rectangle, at most
// five in the file's order. The API key is not checked.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Places {
    private static final int MAX_PREDICTIONS = 5;
    private static boolean initialized = false;
    private static AddressFile addressFile;

    private static class AddressFile {
        String country;
        List<Address> addresses;
    }

    private static class Address {
        String street;
        String postcode;
        String place;
        double lat;
        double lon;
    }

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        // The client answers autocomplete alone, unlike the SDK's PlacesClient, which also fetches
        // places and photos.
        return Places::findAutocompletePredictions;
    }

    private static Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        if (request.getCancellationToken() != null && request.getCancellationToken().isCancellationRequested()) {
            return Tasks.forCanceled();
        }
        AddressFile file;
        try {
            file = loadAddressFile();
        } catch (IOException e) {
            // A missing or unreadable address file fails the task with an IOException, where the
            // SDK fails with an ApiException.
            return Tasks.forException(e);
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        // A location bias or type filter in the request has no effect here, unlike the SDK.
        if (request.getCountry() == null || request.getCountry().equalsIgnoreCase(file.country)) {
            String[] queryWords = words(request.getQuery());
            for (Address address : file.addresses) {
                if (predictions.size() < MAX_PREDICTIONS && inRestriction(request, new LatLng(address.lat, address.lon))
                        && matches(queryWords, address.street + " " + address.postcode + " " + address.place)) {
                    predictions.add(new AutocompletePrediction(address.street, address.postcode + " " + address.place + ", Norge"));
                }
            }
        }
        // The task is already complete when returned, whereas the SDK's completes once the server
        // answers.
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    private static synchronized AddressFile loadAddressFile() throws IOException {
        if (addressFile == null) {
            try (InputStream stream = Places.class.getResourceAsStream("/places-addresses.json")) {
                if (stream == null) {
                    throw new IOException("places-addresses.json not found");
                }
                addressFile = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), AddressFile.class);
            }
        }
        return addressFile;
    }

    private static boolean inRestriction(FindAutocompletePredictionsRequest request, LatLng location) {
        if (!(request.getLocationRestriction() instanceof RectangularBounds)) {
            return true;
        }
        RectangularBounds bounds = (RectangularBounds) request.getLocationRestriction();
        return new LatLngBounds(bounds.getSouthwest(), bounds.getNortheast()).contains(location);
    }

    private static String[] words(String text) {
        return text.trim().toLowerCase(Locale.ROOT).split("[\\s,]+");
    }

    private static boolean matches(String[] queryWords, String text) {
        List<String> words = Arrays.asList(words(text));
        for (String queryWord : queryWords) {
            if (words.stream().noneMatch(word -> word.startsWith(queryWord))) {
                return false;
            }
        }
        return true;
    }
}
