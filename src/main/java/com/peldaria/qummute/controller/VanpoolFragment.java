/*
 * Shows one vanpool passed in as a serialized argument: a map of its stops with a route line, and
 * a collapsible block of details with tappable email, phone and operator links. Stops are drawn
 * only after both the asynchronous map callback and the map view's first layout pass have
 * happened, and whichever of the two comes later gets through updateMap's guard. updateMap places
 * a marker per stop, frames them and requests directions, whose result arrives through the event
 * bus and is drawn as one polyline. The details text is built once and cached, and a Boolean kept
 * in the text view's tag picks the short or full version. The fragment forwards its own lifecycle
 * calls to the map view.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.Vanpool;
import com.peldaria.qummute.model.VanpoolStop;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VanpoolFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Returned by getFragmentContainerType for the base class.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    /**
     * Returned by getTAG.
     */
    private static final String TAG = "QM_VanpoolFragment";
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Set only by the one-shot global layout listener. updateMap waits for it because moving the
     * camera to bounds with padding needs a map view that has been measured.
     */
    private boolean mMapViewLayedOut;
    /**
     * Created on the first tap of a stop marker and reused after that; only its message is
     * replaced on each tap.
     */
    private AlertDialog mStopDialog;
    private TextView mDetailsTextView;
    private ImageView mChevronImageView;
    /**
     * Both cached strings are built on the first updateDetails call and not rebuilt, so each later
     * resume or toggle only swaps which one is shown.
     */
    private String mDetailsShortString;
    private SpannableString mDetailsFullString;

    /**
     * Read back from the arguments in onCreate. Most methods dereference it without a null check,
     * so the fragment is expected to be made through newInstance.
     */
    private Vanpool mVanpool;
    /**
     * Replaced on each updateMap call that has stops; the directions handler reads its polylines,
     * and a null value makes that handler do nothing.
     */
    private Directions mDirections;

    private static final String ARGUMENT_VANPOOL = "vanpool";

    public static VanpoolFragment newInstance(Vanpool vanpool) {
        Bundle args = new Bundle();
        // putSerializable needs Vanpool to be Serializable; onCreate reads it back under the same
        // key.
        args.putSerializable(ARGUMENT_VANPOOL, vanpool);

        VanpoolFragment fragment = new VanpoolFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments mVanpool stays null.
        if (arguments != null) {
            mVanpool = (Vanpool) arguments.getSerializable(ARGUMENT_VANPOOL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so each created view is registered exactly
        // once.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_vanpool, container, false);

        mMapView = (MapView)view.findViewById(R.id.map_view);
        // MapView needs onCreate with the saved state forwarded before it can show a map.
        mMapView.onCreate(savedInstanceState);
        // onMapReady is called later, once the map is ready.
        mMapView.getMapAsync(this);
        mMapView.setVisibility(View.VISIBLE);
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // The listener removes itself so it runs only on the first layout, then
                        // tries to draw; updateMap returns early if the map is not ready yet.
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mMapViewLayedOut = true;
                        updateMap();} });

        // The tag holds whether the full details are shown.
        mDetailsTextView = (TextView)view.findViewById(R.id.text_view);
        // false means collapsed; updateDetails and toggleDetails read the tag back as a boolean.
        mDetailsTextView.setTag(false);
        // Needed for the clickable and URL spans in the full details to respond to taps.
        mDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mChevronImageView = (ImageView)view.findViewById(R.id.chevron_image_view);

        int fillColor = ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null);
        // SRC_IN recolors the chevron's opaque pixels with the primary color while keeping its
        // shape.
        mChevronImageView.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);

        ConstraintLayout constraintLayout = (ConstraintLayout) view.findViewById(R.id.details_constraint_layout);
        // A tap anywhere in the details area switches between the short and full text.
        constraintLayout.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    toggleDetails();
                }});

        matchActivityBackgroundColor(view);

        // Makes the system call onPrepareOptionsMenu, where every menu item is hidden while this
        // fragment is shown.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each item that the host or other fragments put in the menu; nothing is added here.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;

        // The UI settings turn off the toolbar, indoor level picker, location button, compass,
        // tilt and rotation.
        if (mMap != null) {
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            // The my-location layer is turned on only when location services report enabled.
            if (LocationServices.servicesEnabled(getActivity()) == true) {
                mMap.setMyLocationEnabled(true);
            }

            // Returning true from this listener consumes the tap, so the map's default handling of
            // a marker click does not run.
            mMap.setOnMarkerClickListener(
                    new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            if (marker != null) {
                                Object markerObject = marker.getTag();
                                // Only markers tagged with a VanpoolStop in updateMap open the
                                // dialog.
                                if (markerObject instanceof VanpoolStop) {
                                    VanpoolStop stop = (VanpoolStop) markerObject;

                                    if (mStopDialog == null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Vanpool Stop");
                                        builder.setMessage("");
                                        builder.setPositiveButton(android.R.string.ok, null);
                                        mStopDialog = builder.create();
                                    }

                                    String message = "";
                                    if (stop.getAddress() != null) {
                                        if (stop.getAddress().getAddress1() != null && stop.getAddress().getAddress1().length() > 0) {
                                            message += stop.getAddress().getAddress1();
                                        }

                                        if (stop.getAddress().getAddress2() != null && stop.getAddress().getAddress2().length() > 0) {
                                            if (message.length() > 0) {
                                                message += "\n";
                                            }
                                            message += stop.getAddress().getAddress2();
                                        }
                                    }

                                    if (stop.getName() != null && stop.getName().length() > 0) {
                                        message += "\n(" + stop.getName() + ")";
                                    }

                                    // A leave time below zero means the stop has no schedule, so
                                    // no time lines are added.
                                    if (stop.getLeaveTimeInMinutes() > -1) {
                                        String leaveString = "Leave";
                                        String arrivalString = "Leave";

                                        // The stop is matched against the last element of the stop
                                        // list with equals. For the last stop the labels are
                                        // Arrive and Leave, and for every other stop they are
                                        // Leave and Return. A stop marker exists only if the stop
                                        // list was non-empty.
                                        if (stop.equals(mVanpool.getStops().get(mVanpool.getStops().size() - 1))) {
                                            leaveString = "Arrive";
                                            arrivalString = "Leave";
                                        } else {
                                            leaveString = "Leave";
                                            arrivalString = "Return";
                                        }
                                        message += "\n\n" + leaveString + " " + Format.get().timeFromMinutes(stop.getLeaveTimeInMinutes());

                                        // The second time, the return time, is shown only for
                                        // round trips.
                                        if (mVanpool.isRoundTrip() == true) {
                                            message += "\n" + arrivalString + " " + Format.get().timeFromMinutes(stop.getReturnTimeInMinutes());
                                        }
                                    }

                                    // Setting the message on the dialog that was already created
                                    // replaces the previous stop's text before it is shown.
                                    mStopDialog.setMessage(message);
                                    mStopDialog.show();
                                }
                            }

                            return true;
                        }
                    });

            mMap.setOnMapClickListener(
                    new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                        } });

            // Covers the case where layout finished first and its updateMap call returned early.
            updateMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mMapView is null after onDestroyView, so each forwarding call checks for that.
        if (mMapView != null) {
            mMapView.onResume();
        }

        setTitle();
        // Shows the short or full cached text according to the tag, building the cache on the
        // first call.
        updateDetails();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops delivery of directions messages once the view, and with it the map, is gone.
        EventBus.getDefault().unregister(this);

        if (mMapView != null) {
            mMapView.onDestroy();
            // Clearing the reference makes the later lifecycle forwards skip the map view.
            mMapView = null;
        }
    }

    /**
     * Builds the two cached texts, then shows one of them. The short text is the days line when
     * days are given, otherwise the trip type line. The full text is bullet lines, each starting
     * with a bullet and a tab: days if present, trip type, seats, rider type, fees, operator,
     * contact, email, phone and, if present, the vanpool name.
     */
    private void updateDetails() {
        String daysString = null;
        if (mVanpool.getDays() != null && mVanpool.getDays().length() > 0) {
            daysString = "\u2022\tDays: " + mVanpool.getDays();
        }

        String tripTypeString = "\u2022\t";
        if (mVanpool.isRoundTrip() == true) {
            tripTypeString += "Round trip";
        } else {
            tripTypeString += "One way";
        }

        // For example, days "M-F" give a short text of bullet, tab, "Days: M-F"; empty days give
        // bullet, tab, "Round trip" or "One way".
        if (mDetailsShortString == null) {
            if (daysString != null && daysString.length() > 0) {
                mDetailsShortString = daysString;
            } else {
                mDetailsShortString = tripTypeString;
            }
        }

        if (mDetailsFullString == null) {
            StringBuilder stringBuilder = new StringBuilder();
            if (daysString != null && daysString.length() > 0) {
                stringBuilder.append(daysString);
            }

            // The newline goes before the trip type only when the days line was written, so the
            // text never starts with an empty line.
            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(tripTypeString);

            stringBuilder.append("\n\u2022\t");

            stringBuilder.append("Seats ");
            // Zero open seats gives "Seats may be available"; any other count gives "Seats
            // available".
            if (mVanpool.getOpenSeats() == 0) {
                stringBuilder.append("may be ");
            }
            stringBuilder.append("available");

            stringBuilder.append("\n\u2022\tAccepts ");
            // Rider type 1 gives full-time, 2 gives part-time, and any other value gives "any".
            switch (mVanpool.getRiderType()) {
                case 1:
                    stringBuilder.append("full-time");
                    break;
                case 2:
                    stringBuilder.append("part-time");
                    break;
                default:
                    stringBuilder.append("any");
                    break;
            }
            stringBuilder.append(" riders");

            stringBuilder.append("\n\u2022\t");
            if (mVanpool.isFee() == true) {
                stringBuilder.append("Fees apply");
            } else {
                stringBuilder.append("No fees");
            }

            stringBuilder.append("\n\u2022\tOperator: ");
            stringBuilder.append(mVanpool.getOperatorName());

            stringBuilder.append("\n\u2022\tContact: ");
            stringBuilder.append(mVanpool.getContactFirstName());
            stringBuilder.append(" ");
            stringBuilder.append(mVanpool.getContactLastName());

            stringBuilder.append("\n\u2022\tEmail: ");
            stringBuilder.append(mVanpool.getContactEmail());

            stringBuilder.append("\n\u2022\tPhone: ");
            // An extension is appended after " x ", so a formatted number followed by extension 12
            // ends in " x 12". The same string is searched for below to place the call link.
            String phoneNumberString = Format.get().phoneNumber(mVanpool.getContactPhoneNumber());
            if (mVanpool.getContactPhoneExtension() != null && mVanpool.getContactPhoneExtension().length() > 0) {
                phoneNumberString += " x " + mVanpool.getContactPhoneExtension();
            }
            stringBuilder.append(phoneNumberString);

            if (mVanpool.getVanpoolName() != null && mVanpool.getVanpoolName().length() > 0) {
                stringBuilder.append("\n\u2022\t");
                stringBuilder.append(mVanpool.getVanpoolName());
            }

            String fullString = stringBuilder.toString();
            SpannableString emailSpan = new SpannableString(fullString);
            // One tab stop at 16 scaled units across the whole text lines up the text after each
            // bullet's tab.
            emailSpan.setSpan(new TabStopSpan.Standard((int)Device.scaledDimension(16)), 0, fullString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            String emailContactString = mVanpool.getContactEmail();
            // Each link is placed by searching the built text for the same string that was
            // appended, so it covers the characters shown for the email, phone or operator.
            int emailContactIndex = fullString.indexOf(emailContactString);
            int endIndex = emailContactIndex + emailContactString.length();
            emailSpan.setSpan(emailContactClickableSpan(), emailContactIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            String phoneContactString = phoneNumberString;
            int phoneContactIndex = fullString.indexOf(phoneContactString);
            endIndex = phoneContactIndex + phoneContactString.length();
            emailSpan.setSpan(callContactClickableSpan(), phoneContactIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The operator name becomes a web link only when a website is given, after the address
            // is passed through FormCheck.checkUrlStringForHTTP.
            if (mVanpool.getOperatorWebsite() != null && mVanpool.getOperatorWebsite().length() > 0) {
                int operatorNameIndex = fullString.indexOf(mVanpool.getOperatorName());
                endIndex = operatorNameIndex + mVanpool.getOperatorName().length();

                emailSpan.setSpan(new BaseURLSpan(FormCheck.checkUrlStringForHTTP(mVanpool.getOperatorWebsite())), operatorNameIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mDetailsFullString = emailSpan;
        }

        // true shows the full text with a down chevron; false shows the short text with an up
        // chevron.
        if ((boolean)mDetailsTextView.getTag() == true) {
            mDetailsTextView.setText(mDetailsFullString);
            mChevronImageView.setImageResource(R.drawable.ic_action_chevron_down);
        } else {
            mChevronImageView.setImageResource(R.drawable.ic_action_chevron_up);
            mDetailsTextView.setText(mDetailsShortString);
        }
    }

    /**
     * Builds the span that logs an email inquiry and opens a share chooser titled with the
     * contact's name, holding a plain-text message. The vanpool is captured in a final local so
     * the span keeps the instance it was built with.
     */
    private BaseClickableSpan emailContactClickableSpan() {
        final Vanpool vanpool = mVanpool;
        return  new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                vanpool.logEmailInquiry(getActivity());
                String emailIntro = "I'm interested in possibly joining your vanpool ";
                // With at least two stops the route is named by the cities of the first and last
                // stop; otherwise the description is used if there is one.
                if (vanpool.getStops() != null && vanpool.getStops().size() > 1) {
                    emailIntro += "from " + vanpool.getStops().get(0).getAddress().getCity();
                    emailIntro += " to " + vanpool.getStops().get(vanpool.getStops().size() - 1).getAddress().getCity();
                } else if (vanpool.getVanpoolDescription() != null && vanpool.getVanpoolDescription().length() > 0) {
                    emailIntro += vanpool.getVanpoolDescription();
                }

                // The vanpool name in parentheses is added in every case, then the request and a
                // signature line naming the app from Branding.
                emailIntro += " (" + vanpool.getVanpoolName() + "). ";

                emailIntro += "Can you please send me details and other information for the van?";

                emailIntro += "\n\n";

                emailIntro += "*Sent from " + Branding.get(getActivity()).getAppName() + " powered by Agile Mile.";

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // ACTION_SEND with text/plain lets the chooser offer any app that takes shared
                // text; the subject also names the app.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Vanpool request from " + Branding.get(getActivity()).getAppName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailIntro);
                startActivity(Intent.createChooser(sendIntent, "Email " + vanpool.getContactFirstName() + " " + vanpool.getContactLastName()));
            }
        };
    }

    /**
     * Builds the span that logs a phone inquiry and opens the dialer with the contact's number.
     * ACTION_DIAL fills in the number without placing the call.
     */
    private BaseClickableSpan callContactClickableSpan() {
        final Vanpool vanpool = mVanpool;
        return  new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                vanpool.logPhoneInquiry(getActivity());

                // If numbersFromString yields 5551234567 and the extension is 89, the string
                // becomes 5551234567;#89 and Uri.encode turns it into 5551234567%3B%2389, so the
                // ';' and '#' reach the dialer as data and are not read as URI syntax.
                String phoneNumber = Format.get().numbersFromString(vanpool.getContactPhoneNumber());
                String encodedPhoneNumber = phoneNumber;
                if (vanpool.getContactPhoneExtension() != null && vanpool.getContactPhoneExtension().length() > 0) {
                    encodedPhoneNumber += ";#" + vanpool.getContactPhoneExtension();
                }

                encodedPhoneNumber = Uri.encode(encodedPhoneNumber);

                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + encodedPhoneNumber));
                startActivity(i);

            }
        };
    }

    /**
     * Flips the flag in the tag and redraws; the cached strings are reused.
     */
    private void toggleDetails() {
        boolean showFullDetails = !(boolean)mDetailsTextView.getTag();
        mDetailsTextView.setTag(showFullDetails);
        updateDetails();
    }

    /**
     * Runs only once the view is laid out, the map is ready and the fragment is attached. With
     * stops, it adds a marker per stop tagged with that stop for the click listener, frames all
     * stops with 60 scaled units of padding, and requests directions. With no stops, it falls back
     * to the branded default view.
     */
    private void updateMap() {
        if (mMapViewLayedOut == true && mMap != null && getActivity() != null) {
            if (mVanpool.getStops() != null && mVanpool.getStops().size() > 0) {
                int mapBoundsPadding = (int) Device.scaledDimension(60);
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                for (VanpoolStop stop : mVanpool.getStops()) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .draggable(false)
                            .title("")
                            .snippet("")
                            .position(stop.getLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(),R.drawable.map_marker_vanpool)));

                    Marker marker = mMap.addMarker(markerOptions);
                    // The tag links the marker back to its stop for the marker click dialog.
                    marker.setTag(stop);
                    boundsBuilder.include(stop.getLatLng());
                }

                CameraUpdate cameraUpdate =  CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), mapBoundsPadding);
                mMap.moveCamera(cameraUpdate);

                mDirections = new Directions();

                List<Location> directionsLocations = new ArrayList<>();
                // Each VanpoolStop is passed as a Location, in stop order.
                for (VanpoolStop stop : mVanpool.getStops()) {
                    directionsLocations.add(stop);
                }

                List<TripMode> directionsTripModes = new ArrayList<>();

                // One rideshare mode per leg between consecutive stops: 3 stops give 2 legs and 2
                // modes, and a single stop gives none.
                for (int i = 0; i < mVanpool.getStops().size() - 1; i++) {
                    directionsTripModes.add(TripModes.get().getRideshare(getActivity()));
                }

                mDirections.fetchDirections(getActivity(), directionsLocations, directionsTripModes);
            } else {
                showDefaultMap();
            }
        }
    }

    /**
     * Runs on the main thread for any directions result posted to the bus. All decoded polylines
     * are appended into one PolylineOptions, so the legs join into a single route line.
     * mDirections is set only in updateMap after mMap was checked, so mMap is set here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDirectionsMessage(Directions.GotDirectionsMessage gotDirectionsMessage) {
        if (mDirections != null && getActivity() != null && mDirections.getPolylines() != null) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.clickable(false);
            polylineOptions.color(getActivity().getResources().getColor(R.color.colorMapRoute));

            for (int i = 0; i < mDirections.getPolylines().size(); i++) {
                List<LatLng> latLngs = PolyUtil.decode(mDirections.getPolylines().get(i));

                polylineOptions.addAll(latLngs);
            }

            mMap.addPolyline(polylineOptions);
        }
    }

    /**
     * When directions fail, the map keeps its markers and framing with no route line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDirectionsMessage(Directions.FailedToGetDirectionsMessage failedToGetDirectionsMessage) {
            //do nothing
    }

    /**
     * Centers the camera on the latitude, longitude and zoom that Branding gives for the app.
     */
    private void showDefaultMap() {
        if (mMap != null) {
            CameraUpdate cameraUpdate =  CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Reports the container type constant to the base class.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Reports this fragment's log tag to the base class.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    private void setTitle() {
        // getActivity is null while the fragment is detached, so the title is set only when it is
        // attached.
        if (getActivity() != null) {
            getActivity().setTitle("Vanpool");
        }
    }
}
