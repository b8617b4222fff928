/*
 * Turns one JSON object of event statistics into a list of display-ready result entries, sorted
 * for display, plus an optional last-updated date. All parsing happens once, in the constructor.
 * It first reads an organization name and a set of mode flags and turns them into phrases. Then,
 * for each metric key it knows, it builds a SpecialEventResult holding an icon, a formatted value,
 * a short label, an explanation sentence and an order number. Explanation sentences embed those
 * phrases. Counts go through Format, fractions go through percentString, and the getters hand back
 * what the constructor built.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.Format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Instances are complete after construction; nothing here changes the list or date afterwards,
 * though callers can still change the list through getResults.
 */
public class SpecialEventResults implements Serializable {
	/**
	 * Filled and then sorted by saveResultsFromJSONObject; each entry corresponds to one metric
	 * key that passed its value/order guard, so a metric may be absent from the list entirely.
	 */
	private List<SpecialEventResult> mResults;
	/**
	 * Stays null unless the JSON carries a positive "updated_date"; callers must handle null.
	 */
	private Date mUpdatedDate;
	
	/**
	 * Context is needed only to look up the app name for the "active members" explanation text.
	 */
	public SpecialEventResults(Context context, JSONObject json) {
		// Allocating the list before parsing means a null or empty JSON yields an empty list
		// rather than a null one, so getResults never returns null.
		mResults = new ArrayList<SpecialEventResult>();
		saveResultsFromJSONObject(context, json);
	}
	
	/**
	 * Reads the organization name and mode flags first, because nearly every result's explanation
	 * text embeds them, then walks the metric keys in a fixed sequence, appending one entry per
	 * valid metric, and finally sorts the list by the comparator.
	 */
	private void saveResultsFromJSONObject(Context context, JSONObject json) {
		// A null JSON skips everything: no results are added and mUpdatedDate stays null.
		if(json != null) {
			// Organization Name
			String orgName = null;
			// An empty organization name is normalized to null, so every later "orgName != null"
			// check means a real, non-empty name and the sentences never contain "from  " with a
			// blank name.
			if(json.has("org_name")) {
				orgName = WebService.optString(json, "org_name");
				if(orgName != null && orgName.length() == 0) orgName = null;
			}
			
			// Fallback phrase used when no mode flags are set or when more than three are set,
			// since only one, two and three modes have a join pattern below.
			String modeString = "greener trips";			
			List<String> modes = new ArrayList<String>();
			// Mode flags are optional; a missing "modes" key, a non-object value or an empty
			// object all leave the list empty and keep the fallback phrase.
			if(json.has("modes")) {
				JSONObject modesObj = json.optJSONObject("modes");
				if(modesObj != null && modesObj.length() > 0) {
					// modeKeys and modeNames are parallel lists matched by index, so a new mode
					// must be added to both at the same position or labels will shift onto the
					// wrong key.
					List<String> modeKeys = Arrays.asList("bike", "carpool", "compressed_work_weeks", "multimode", "telecommutes", "transit", "vanpool", "walk", "brown bag", "scooter");
					List<String> modeNames = Arrays.asList("bike trips", "carpool trips", "compressed work weeks", "multimode trips", "telecommutes", "transit trips", "vanpool trips", "walk trips", "brown bag lunches", "scooter trips");
					
					// Iterating over modeKeys, not over the JSON, fixes the phrase order to this
					// list's order regardless of how the server orders its keys.
					for(int i = 0; i < modeKeys.size(); i++) {
						String key = modeKeys.get(i);
						// optBoolean defaults to false, so a flag that is present but false or not
						// a boolean adds nothing; only true flags produce a phrase.
						if(modesObj.has(key) && modesObj.optBoolean(key, false)) {
							modes.add(modeNames.get(i));
						}
					}
				}
			}

			// Joins selected modes into English: one mode gives e.g. "bike trips", two give "bike
			// trips and walk trips", three give "bike trips, transit trips, and walk trips" with a
			// serial comma; four or more fall back to "greener trips".
			if(modes.size() == 1) modeString = modes.get(0);
			else if(modes.size() == 2) modeString = modes.get(0) + " and " + modes.get(1);
			else if(modes.size() == 3) modeString = modes.get(0) + ", " + modes.get(1) + ", and " + modes.get(2);
						
			
			// Each metric block follows the same pattern: the key must hold a JSON object that has
			// both "value" and "order"; otherwise the metric is silently skipped and no entry is
			// added.
			if(json.has("members_active")) {
				JSONObject resultJson = json.optJSONObject("members_active");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					// Missing or non-numeric fields fall back to -1, which the next guard rejects,
					// so a malformed metric is dropped rather than shown as -1.
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);
					// Because the test is "greater than -1", a value such as -0.5 still passes,
					// while order must be zero or more since it is an int.
					if(value > -1 && order > -1) {
						// Counts are formatted with 0 as the digits argument; the organization
						// clause is inserted only when a name exists, e.g. "...members from Acme
						// who recorded bike trips during the event."
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_passenger_vector, Format.get().numberWithSignificantDigits(value, 0), "participants", "The number of registered members " + (orgName != null ? "from " + orgName + " " : "") + "who recorded " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("active_members")) {
				JSONObject resultJson = json.optJSONObject("active_members");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);
					if(value > -1 && order > -1) {
						// The explanation includes the app name from Branding, which is why the
						// constructor needs a Context.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_passenger_vector, Format.get().numberWithSignificantDigits(value, 0), "active members", "The number of registered members " + (orgName != null ? "from " + orgName + " " : "") + "who used " + Branding.get(context).getAppName() + " during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			// Count metrics for a single mode ("bike_trips", "carpool_trips", and so on) share an
			// icon with their matching "_pct" metric, and both use the same label text.
			if(json.has("bike_trips")) {
				JSONObject resultJson = json.optJSONObject("bike_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);					
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_bike_vector, Format.get().numberWithSignificantDigits(value, 0), "bike trips", "The number of bike trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("bike_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("bike_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);		
					if(value > -1 && order > -1) {
						// Percentage metrics are expected as fractions (0.25 for a quarter), and
						// percentString scales them by 100 before formatting.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_bike_vector, percentString(value), "bike trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were bike trips.", order);
						mResults.add(result);
					}
				}
			}
			
			
						
			if(json.has("calories_burned")) {
				JSONObject resultJson = json.optJSONObject("calories_burned");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);
					if(value > -1 && order > -1) {
						// Unlike the trip counts, this sentence and the emissions, gas, miles and
						// money sentences use "by participants " as the fallback when there is no
						// organization name, instead of dropping the clause.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_calories, Format.get().numberWithSignificantDigits(value, 0), "calories burned", "The calories burned " + (orgName != null ? "by registered members from " + orgName + " " : "by participants ") + "who walked or biked during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("carpool_trips")) {
				JSONObject resultJson = json.optJSONObject("carpool_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_carpool_vector, Format.get().numberWithSignificantDigits(value, 0), "carpool trips", "The number of carpool trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("carpool_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("carpool_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_carpool_vector, percentString(value), "carpool trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were carpool trips.", order);
						mResults.add(result);
					}
				}
			}
			
						
						
			if(json.has("compressed_work_weeks")) {
				JSONObject resultJson = json.optJSONObject("compressed_work_weeks");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						// Explanations for less familiar metrics append a definition after a blank
						// line, built from the embedded "\n\n".
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_comp_work_week_vector, Format.get().numberWithSignificantDigits(value, 0), "compressed work weeks", "The number of compressed work weeks recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.\n\nA compressed work week is when you work a compressed schedule, like 40 hours in 4 days or 80 hours in 9 days, and avoid driving to work at least one day.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("compressed_work_weeks_pct")) {
				JSONObject resultJson = json.optJSONObject("compressed_work_weeks_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_comp_work_week_vector, percentString(value), "compressed work weeks", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were compressed work weeks.\n\nA compressed work week is when you work a compressed schedule, like 40 hours in 4 days or 80 hours in 9 days, and avoid driving to work at least one day.", order);
						mResults.add(result);
					}
				}
			}
			
		
			
			if(json.has("emissions_prevented_lbs")) {
				JSONObject resultJson = json.optJSONObject("emissions_prevented_lbs");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						// Small emission values get more decimals so they don't round to zero:
						// 0.05 gets 2 decimals, 0.5 gets 1, and 12.3 gets 0.
						int decimalPlaces = 0;
						if(value < 0.1) decimalPlaces = 2;
						else if (value < 1) decimalPlaces = 1;
						
						// The label carries the unit, since the formatted value itself is a bare
						// number.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_emissions, Format.get().numberWithSignificantDigits(value, decimalPlaces), "emissions prev. (lbs)", "The emissions prevented " + (orgName != null ? "by registered members from " + orgName + " " : "by participants ") + "who took " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("gallons_gas_saved")) {
				JSONObject resultJson = json.optJSONObject("gallons_gas_saved");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_gas, Format.get().numberWithSignificantDigits(value, 0), "gallons of gas saved", "The gallons of gas saved " + (orgName != null ? "by registered members from " + orgName + " " : "by participants ") + "who took " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
						
			if(json.has("greener_trips")) {
				JSONObject resultJson = json.optJSONObject("greener_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_greener_trips, Format.get().numberWithSignificantDigits(value, 0), "greener trips", "The number of greener trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.\n\nA greener trip is when you don't drive alone and instead choose to walk, bike, carpool, vanpool, take transit, telecommute, or work a compressed week.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("miles_not_driven")) {
				JSONObject resultJson = json.optJSONObject("miles_not_driven");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_miles, Format.get().numberWithSignificantDigits(value, 0), "miles not driven", "The number of driving miles avoided " + (orgName != null ? "by registered members from " + orgName + " " : "by participants ") + "who took " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("money_saved")) {
				JSONObject resultJson = json.optJSONObject("money_saved");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						// The currency sign is prefixed to the formatted number here instead of
						// coming from Format.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_money_saved, "$" + Format.get().numberWithSignificantDigits(value, 0), "money saved", "The amount of money saved " + (orgName != null ? "by registered members from " + orgName + " " : "by participants ") + "who took " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
						
			if(json.has("multimode_trips")) {
				JSONObject resultJson = json.optJSONObject("multimode_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_multimode_vector, Format.get().numberWithSignificantDigits(value, 0), "multimode trips", "The number of multimode trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.\n\nA multimode trip combines more than one greener mode, like walking and taking the bus on your way to work.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("multimode_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("multimode_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_multimode_vector, percentString(value), "multimode trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were multimode trips.\n\nA multimode trip combines more than one greener mode, like walking and taking the bus on your way to work.", order);
						mResults.add(result);
					}
				}
			}
			
			
			if(json.has("members_new")) {
				JSONObject resultJson = json.optJSONObject("members_new");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_passenger_vector, Format.get().numberWithSignificantDigits(value, 0), "new members", "The number of members " + (orgName != null ? "from " + orgName + " " : "") + "who joined during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("participation_rate")) {
				JSONObject resultJson = json.optJSONObject("participation_rate");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						// This rate's explanation covers registered members, while the
						// "participation_rate_employees" rate below covers people from the
						// organization; the two are separate entries with different labels.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_passenger_vector, percentString(value), "participation rate (regist.)", "The percent of registered members " + (orgName != null ? "from " + orgName + " " : "") + "who recorded " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("participation_rate_employees")) {
				JSONObject resultJson = json.optJSONObject("participation_rate_employees");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						// With no organization name, the sentence falls back to "participating
						// organizations" instead of dropping the clause.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_passenger_vector, percentString(value), "participation rate", "The percent of people from " + (orgName != null ? orgName : "participating organizations") + " who recorded " + modeString + " during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			
			
			if(json.has("reduced_car_trips")) {
				JSONObject resultJson = json.optJSONObject("reduced_car_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_list_reduced_car_trips, Format.get().numberWithSignificantDigits(value, 0), "reduced car trips", "The number of car trips avoided " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("rideshare_trips")) {
				JSONObject resultJson = json.optJSONObject("rideshare_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_carpool_vector, Format.get().numberWithSignificantDigits(value, 0), "rideshare trips", "The number of rideshare trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.\n\nRideshare trips include carpool trips and vanpool trips.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("rideshare_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("rideshare_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_carpool_vector, percentString(value), "rideshare trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were rideshare trips.\n\nRideshare trips include carpool trips and vanpool trips.", order);
						mResults.add(result);
					}
				}
			}
			
			
			if(json.has("telecommutes")) {
				JSONObject resultJson = json.optJSONObject("telecommutes");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_telecommute_vector, Format.get().numberWithSignificantDigits(value, 0), "telecommutes", "The number of telecommutes recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("telecommutes_pct")) {
				JSONObject resultJson = json.optJSONObject("telecommutes_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_telecommute_vector, percentString(value), "telecommutes", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were telecommutes.", order);
						mResults.add(result);
					}
				}
			}
			
			
			if(json.has("members_total")) {
				JSONObject resultJson = json.optJSONObject("members_total");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						// The organization clause comes before the final period here, so the
						// sentence ends correctly both with and without a name.
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_passenger_vector, Format.get().numberWithSignificantDigits(value, 0), "total members", "The total number of registered members" + (orgName != null ? " from " + orgName : "") + ".", order);
						mResults.add(result);
					}
				}
			}
			
			
			if(json.has("transit_trips")) {
				JSONObject resultJson = json.optJSONObject("transit_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_transit_vector, Format.get().numberWithSignificantDigits(value, 0), "transit trips", "The number of transit trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("transit_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("transit_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_transit_vector, percentString(value), "transit trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were transit trips.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("vanpool_trips")) {
				JSONObject resultJson = json.optJSONObject("vanpool_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_vanpool_vector, Format.get().numberWithSignificantDigits(value, 0), "vanpool trips", "The number of vanpool trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("vanpool_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("vanpool_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_vanpool_vector, percentString(value), "vanpool trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were vanpool trips.", order);
						mResults.add(result);
					}
				}
			}
			
			if(json.has("walk_trips")) {
				JSONObject resultJson = json.optJSONObject("walk_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_walk_vector, Format.get().numberWithSignificantDigits(value, 0), "walk trips", "The number of walk trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("walk_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("walk_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_walk_vector, percentString(value), "walk trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were walk trips.", order);
						mResults.add(result);
					}
				}
			}
			
			
			
			// This metric key is looked up by its own exact string, independent of the "brown bag"
			// mode flag key read earlier.
			if(json.has("brownbags")) {
				JSONObject resultJson = json.optJSONObject("brownbags");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_brown_bag_vector, Format.get().numberWithSignificantDigits(value, 0), "brown bags", "The number of brown bag lunches recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.\n\nA brown bag lunch is when you bring your lunch to work and don't drive to get lunch.", order);
						mResults.add(result);
					}
				}
			}
			if(json.has("brownbags_pct")) {
				JSONObject resultJson = json.optJSONObject("brownbags_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_brown_bag_vector, percentString(value), "brown bags", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were brown bag lunches.\n\nA brown bag lunch is when you bring your lunch to work and don't drive to get lunch.", order);
						mResults.add(result);
					}
				}
			}
			
			
			if(json.has("scooter_trips")) {
				JSONObject resultJson = json.optJSONObject("scooter_trips");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_scooter_vector, Format.get().numberWithSignificantDigits(value, 0), "scooter trips", "The number of scooter trips recorded " + (orgName != null ? "by registered members from " + orgName + " " : "") + "during the event.", order);
						mResults.add(result);
					}
				}
			}
			// Last metric block; any metric keys not listed in this method are ignored, whatever
			// the server sends.
			if(json.has("scooter_trips_pct")) {
				JSONObject resultJson = json.optJSONObject("scooter_trips_pct");
				if(resultJson != null && resultJson.has("value") && resultJson.has("order")) {
					double value = resultJson.optDouble("value", -1);
					int order = resultJson.optInt("order", -1);			
					if(value > -1 && order > -1) {
						SpecialEventResult result = new SpecialEventResult(R.drawable.ic_trip_scooter_vector, percentString(value), "scooter trips", "The percent of trips recorded during the event " + (orgName != null ? "by registered members from " + orgName + " " : "") + "that were scooter trips.", order);
						mResults.add(result);
					}
				}
			}
						
						
			// The timestamp is passed straight to Date, which reads it as milliseconds since the
			// epoch; zero, negative or missing values leave mUpdatedDate null.
			if(json.has("updated_date")) {
				long ts = json.optLong("updated_date", 0);				
				if(ts > 0) {
					mUpdatedDate = new Date(ts);
				}
			}
			
			// Collections.sort is stable, so entries whose order numbers tie keep the sequence in
			// which the blocks above added them.
			Collections.sort(mResults, Comparators.SpecialEventResultOrderComparator);
			
		}
	}
	
	/**
	 * Scales a fraction to a percentage and picks a display form: 0.237 becomes 23.7 and is
	 * formatted with a trailing "%"; 0.004 becomes 0.4 and shows as "< 1%"; zero, or a negative
	 * value that passed the -1 guard, shows as "0%".
	 */
	private String percentString(double val) {
		val = val * 100;
		// Values above 1 go through Format with 0 digits before the "%" is appended.
		if(val > 1) return Format.get().numberWithSignificantDigits(val, 0) + "%";
		// Keeps a tiny but non-zero share from being displayed as zero.
		if(val > 0) return "< 1%";
		return "0%";
	}
	
	/**
	 * Returns the internal list itself, already sorted, so any change a caller makes to it also
	 * changes this object.
	 */
	public List<SpecialEventResult> getResults() {
		return mResults;
	}
	
	/**
	 * Null when the source JSON had no positive "updated_date".
	 */
	public Date getUpdatedDate() {
		return mUpdatedDate;
	}
}
