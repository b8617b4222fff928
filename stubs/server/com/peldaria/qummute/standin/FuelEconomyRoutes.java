// Part of the stand-in for the fueleconomy.gov vehicle web service (https://www.fueleconomy.gov/ws/rest/vehicle/...):
// the year -> make -> model -> options menus and a vehicle's record, in the service's XML, from the small vehicle
// table in stubs/data/fueleconomy_vehicles.json.
package com.peldaria.qummute.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static com.peldaria.qummute.standin.StandInServer.route;

public class FuelEconomyRoutes implements StandInServer.Area {
    private static final String SERVICE = "/ws/rest/vehicle";

    @Override
    public void register() {
        // menus: <menuItems><menuItem><text>..</text><value>..</value></menuItem>...</menuItems>
        route("GET", SERVICE + "/menu/year", request -> {
            TreeSet<String> years = new TreeSet<>(Collections.reverseOrder());
            for (JsonObject vehicle : vehicles(request)) {
                years.add(vehicle.get("year").getAsString());
            }
            return menu(sameTextAndValue(years));
        });
        route("GET", SERVICE + "/menu/make", request -> {
            TreeSet<String> makes = new TreeSet<>();
            for (JsonObject vehicle : vehicles(request, "year")) {
                makes.add(vehicle.get("make").getAsString());
            }
            return menu(sameTextAndValue(makes));
        });
        route("GET", SERVICE + "/menu/model", request -> {
            TreeSet<String> models = new TreeSet<>();
            for (JsonObject vehicle : vehicles(request, "year", "make")) {
                models.add(vehicle.get("model").getAsString());
            }
            return menu(sameTextAndValue(models));
        });
        route("GET", SERVICE + "/menu/options", request -> {
            Map<String, String> options = new LinkedHashMap<>();
            for (JsonObject vehicle : vehicles(request, "year", "make", "model")) {
                options.put(vehicle.get("option").getAsString(), vehicle.get("id").getAsString());
            }
            return menu(options);
        });
        // one vehicle: <vehicle><comb08>..</comb08>...<id>..</id>...</vehicle>
        route("GET", SERVICE + "/(\\d+)", request -> {
            for (JsonElement element : table()) {
                JsonObject vehicle = element.getAsJsonObject();
                if (vehicle.get("id").getAsInt() == request.intGroup(1)) {
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><vehicle>");
                    // Only these seven fields and trany are written, whereas the service's vehicle
                    // record has many more, such as fuelType, cylinders and displ.
                    for (String field : new String[] {"city08", "comb08", "highway08", "id", "make", "model", "year"}) {
                        xml.append(element(field, vehicle.get(field).getAsString()));
                    }
                    // trany is cut from the option text, taking its part before the first comma,
                    // rather than read from a field of its own as the service keeps it.
                    xml.append(element("trany", vehicle.get("option").getAsString().split(",")[0]));
                    return Reply.text("application/xml", xml.append("</vehicle>").toString());
                }
            }
            throw new StandInServer.Failure(404, "No vehicle " + request.group(1));
        });
    }

    private static Iterable<JsonElement> table() {
        return StandInServer.data("fueleconomy_vehicles.json").getAsJsonArray();
    }

    // The vehicles of the table matching the asked query parameters (each of `filters` is required)
    private static List<JsonObject> vehicles(Request request, String... filters) {
        List<JsonObject> vehicles = new ArrayList<>();
        next:
        for (JsonElement element : table()) {
            JsonObject vehicle = element.getAsJsonObject();
            for (String filter : filters) {
                if (!vehicle.get(filter).getAsString().equalsIgnoreCase(request.required(filter))) {
                    continue next;
                }
            }
            vehicles.add(vehicle);
        }
        return vehicles;
    }

    private static Map<String, String> sameTextAndValue(Iterable<String> items) {
        Map<String, String> menu = new LinkedHashMap<>();
        for (String item : items) {
            menu.put(item, item);
        }
        return menu;
    }

    private static Reply menu(Map<String, String> items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><menuItems>");
        for (Map.Entry<String, String> item : items.entrySet()) {
            xml.append("<menuItem>").append(element("text", item.getKey())).append(element("value", item.getValue())).append("</menuItem>");
        }
        return Reply.text("application/xml", xml.append("</menuItems>").toString());
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }
}
