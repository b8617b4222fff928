// Stand-in for the Google Places SDK (com.google.android.libraries.places): the client behind Places.createClient.
// It matches the typed text against the address list in places.json, and answers place details from the same list.
package com.google.android.libraries.places.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class StandInPlacesClient implements PlacesClient {

    private static final int MAX_PREDICTIONS = 5;

    private final File mDataFile;

    StandInPlacesClient(File dataFile) {
        mDataFile = dataFile;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<StandInPlace> places;
        try {
            places = loadPlaces();
        } catch (Exception e) {
            return Tasks.forException(e);
        }

        List<String> typedWords = words(request.getQuery());
        List<StandInPlace> inBias = new ArrayList<>();
        List<StandInPlace> outsideBias = new ArrayList<>();
        if (!typedWords.isEmpty()) {
            for (StandInPlace place : places) {
                if (request.getCountry() != null && !request.getCountry().equalsIgnoreCase(place.country)) {
                    continue;
                }
                if (place.matches(typedWords)) {
                    if (inBounds(request.getLocationBias(), place.latLng)) {
                        inBias.add(place);
                    } else {
                        outsideBias.add(place);
                    }
                }
            }
        }

        // the location bias ranks the places inside it first, it does not restrict
        List<AutocompletePrediction> predictions = new ArrayList<>();
        inBias.addAll(outsideBias);
        for (StandInPlace place : inBias) {
            if (predictions.size() == MAX_PREDICTIONS) {
                break;
            }
            predictions.add(new AutocompletePrediction(place.id, place.primaryText(), place.secondaryText(), typedWords));
        }
        // The task is already complete when it is returned, unlike the SDK's, which complete only
        // after the service answers.
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        List<StandInPlace> places;
        try {
            places = loadPlaces();
        } catch (Exception e) {
            return Tasks.forException(e);
        }

        for (StandInPlace place : places) {
            if (place.id.equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(place.toPlace(request.getPlaceFields())));
            }
        }
        // An unknown id fails the task with a plain Exception whose message starts with NOT_FOUND,
        // unlike the SDK, which fails it with an ApiException carrying a status code.
        return Tasks.forException(new Exception("NOT_FOUND: no place with id " + request.getPlaceId()));
    }

    private List<StandInPlace> loadPlaces() throws Exception {
        String json = new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8);
        JSONArray array = new JSONObject(json).getJSONArray("places");
        List<StandInPlace> places = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            places.add(new StandInPlace(array.getJSONObject(i)));
        }
        return places;
    }

    private static boolean inBounds(RectangularBounds bounds, LatLng latLng) {
        return bounds != null
                && latLng.latitude >= bounds.getSouthwest().latitude && latLng.latitude <= bounds.getNortheast().latitude
                && latLng.longitude >= bounds.getSouthwest().longitude && latLng.longitude <= bounds.getNortheast().longitude;
    }

    // lower case words of a text, split at anything that is not a letter or a digit
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (String word : text.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    private static final class StandInPlace {
        final String id;
        final String name;      // "" for a plain street address
        final String street;    // "1600 Pennsylvania Ave NW"
        final String city;
        final String state;     // two-letter abbreviation
        final String zip;
        final String country;   // two-letter code
        final LatLng latLng;
        final List<String> words;

        StandInPlace(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name", "");
            street = json.optString("street");
            city = json.optString("city");
            state = json.optString("state");
            zip = json.optString("zip");
            country = json.optString("country", "US");
            latLng = new LatLng(json.optDouble("lat"), json.optDouble("lng"));
            words = words(name + " " + street + " " + city + " " + state + " " + zip);
        }

        // every typed word must begin one of the place's words
        boolean matches(List<String> typedWords) {
            for (String typed : typedWords) {
                boolean found = false;
                for (String word : words) {
                    if (word.startsWith(typed)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }

        String primaryText() {
            return name.isEmpty() ? street : name;
        }

        String secondaryText() {
            return (name.isEmpty() ? "" : street + ", ") + city + ", " + state + ", USA";
        }

        String formattedAddress() {
            return street + ", " + city + ", " + state + " " + zip + ", USA";
        }

        Place toPlace(List<Place.Field> fields) {
            List<AddressComponent> components = new ArrayList<>();
            String route = street;
            int space = street.indexOf(' ');
            if (space > 0 && street.substring(0, space).matches("[0-9]+[A-Za-z]?")) {
                String number = street.substring(0, space);
                route = street.substring(space + 1);
                components.add(new AddressComponent(number, number, Collections.singletonList("street_number")));
            }
            // Long and short names are both the file's text, so the state reads as its
            // abbreviation in both, and no country component is added, unlike the SDK, which gives
            // the state's full name as its long name and includes the country.
            components.add(new AddressComponent(route, route, Collections.singletonList("route")));
            components.add(new AddressComponent(city, city, Arrays.asList("locality", "political")));
            components.add(new AddressComponent(state, state, Arrays.asList("administrative_area_level_1", "political")));
            components.add(new AddressComponent(zip, zip, Collections.singletonList("postal_code")));

            List<Place.Type> types = new ArrayList<>();
            // Only a named place gets a type, ESTABLISHMENT, and a plain street address gets an
            // empty list, unlike the SDK, which gives types such as STREET_ADDRESS or
            // POINT_OF_INTEREST.
            if (!name.isEmpty()) {
                types.add(Place.Type.ESTABLISHMENT);
            }

            return new Place(
                    fields.contains(Place.Field.ID) ? id : null,
                    fields.contains(Place.Field.NAME) ? primaryText() : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null,
                    fields.contains(Place.Field.ADDRESS) ? formattedAddress() : null,
                    fields.contains(Place.Field.ADDRESS_COMPONENTS) ? new AddressComponents(components) : null,
                    fields.contains(Place.Field.TYPES) ? types : null);
        }
    }
}
