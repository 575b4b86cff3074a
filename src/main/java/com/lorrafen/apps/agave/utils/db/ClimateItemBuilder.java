/*
 * Builds the weather row at the top of a favorites container. It inflates a layout, reads every
 * stored climate value from the climate data source, and fills a view holder with the current,
 * high and low temperatures and a one-line forecast. The forecast is built from enum ordinals that
 * are stored as strings: a sky condition, and then, unless coverage is "0", a qualifier, an
 * intensity and a precipitation type. Tapping the image starts ClimateActivity with a scene
 * transition that shares the image and, when possible, the system bar backgrounds.
 */
package com.lorrafen.apps.agave.utils.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.ClimateActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.WeatherViewHolder;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.model.data.weather.PrecipIntensity;
import com.lorrafen.apps.agaveshared.model.data.weather.PrecipQualifier;
import com.lorrafen.apps.agaveshared.model.data.weather.PrecipType;
import com.lorrafen.apps.agaveshared.model.data.weather.SkyCondition;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherField;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherValueList;

public class ClimateItemBuilder {
    /**
     * The click handler casts this to Activity, so the builder must be constructed with an
     * Activity context.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final IconMapper iconLoader;
    private final ClimateDataSource weatherRepository;

    public ClimateItemBuilder(Context context) {
        this.context = context;
        this.weatherRepository = new ClimateDataSource(context);
        this.inflater = LayoutInflater.from(context);
        this.iconLoader = new IconMapper(context);
    }

    public void bind(ViewGroup container, NodeViewHolder holder) {
        // Insert the climate row at the top of the container
        View viewRoot = inflater.inflate(R.layout.item_favorite_climate, container, false);
        // The layout was inflated with attachToRoot false, so it is added here explicitly; index 0
        // places it ahead of any children the container already has.
        container.addView(viewRoot, 0);

        // Declared final so that the click listener below can reach the image view.
        final WeatherViewHolder viewHolder = new WeatherViewHolder(holder);

        // Load climate values
        WeatherValueList climateList = weatherRepository.getAllClimates();

        // Assign values
        viewHolder.name.setText("Weather");
        // Each value is looked up by its field label and passed through formatTemperature, so a
        // stored "72 °F" is shown as "72°".
        viewHolder.currentTemperature.setText(formatTemperature(climateList.findByName(WeatherField.TEMPERATURE.getLabel()).getValue()));
        viewHolder.highTemp.setText(formatTemperature(climateList.findByName(WeatherField.FORECAST_TEMPERATURE_HIGH.getLabel()).getValue()));
        viewHolder.lowTemp.setText(formatTemperature(climateList.findByName(WeatherField.FORECAST_TEMPERATURE_LOW.getLabel()).getValue()));

        // Text is collected here and only put on the view once every part has parsed, so a
        // half-built forecast is never shown.
        StringBuilder forecastString = new StringBuilder();
        try {
            // The stored value is an index into SkyCondition.values(). A non-numeric string throws
            // NumberFormatException and an index out of range throws
            // ArrayIndexOutOfBoundsException; the catch below turns both into empty text.
            SkyCondition condition = SkyCondition.values()[
                    Integer.parseInt(climateList.findByName(WeatherField.FORECAST_CLOUD_CONDITION.getLabel()).getValue())
                    ];
            forecastString.append(condition.getLabel());

            String coverageStr = climateList.findByName(WeatherField.FORECAST_COVERAGE.getLabel()).getValue();
            // The check is a plain string comparison. For example, coverage "2", intensity "1" and
            // type "3" give the sky label + " with " + qualifier 2 + " " + intensity 1 + " " +
            // type 3.
            if (!coverageStr.equals("0")) {
                forecastString.append(" with ");
                PrecipQualifier coverage = PrecipQualifier.values()[
                        Integer.parseInt(coverageStr)
                        ];
                forecastString.append(coverage.getLabel()).append(" ");
                PrecipIntensity intensity = PrecipIntensity.values()[
                        Integer.parseInt(climateList.findByName(WeatherField.FORECAST_INTENSITY.getLabel()).getValue())
                        ];
                forecastString.append(intensity.getLabel()).append(" ");
                PrecipType type = PrecipType.values()[
                        Integer.parseInt(climateList.findByName(WeatherField.FORECAST_WEATHER_CONDITION.getLabel()).getValue())
                        ];
                forecastString.append(type.getLabel());
            }
            viewHolder.forecastConditions.setText(forecastString.toString());
        } catch (Exception e) {
            // defensive: if any value is missing or invalid, clear the condition text
            viewHolder.forecastConditions.setText("");
        }

        viewHolder.image.setImageResource( iconLoader.getIconForSpecialCode("weather1", 9996));

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.image);
                Intent intent = new Intent(context, ClimateActivity.class);
                // Shared-element transitions need Lollipop or later; older versions take the else
                // branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    Pair<View, String> nodeImage = Pair.<View, String>create(viewHolder.image, "nodeImageTrans");
                    Pair<View, String> statusBar = null;
                    Pair<View, String> navigationBar = null;
                    // These lookups may return null when a bar background view does not exist; the
                    // pairs are built either way.
                    View statusBarBg = ((Activity)context).findViewById(android.R.id.statusBarBackground);
                    View navigationBarBg = ((Activity)context).findViewById(android.R.id.navigationBarBackground);
                    statusBar = Pair.create(statusBarBg, "android:status:background");
                    navigationBar = Pair.create(navigationBarBg, "android:navigation:background");
                    ActivityOptionsCompat options;
                    // If building options with the bar pairs throws, the retry uses only the image
                    // pair, so the transition still starts.
                    try {
                        options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, nodeImage, statusBar, navigationBar);
                    } catch (Exception e) {
                        options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, nodeImage);
                    }
                    context.startActivity(intent, options.toBundle());
                }
                else {

                    // Below Lollipop, an options bundle with no shared elements is passed.
                    context.startActivity(intent,ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context).toBundle());
                }
            }
        });
    }

    /**
     * Drops the space and the unit letter before the degree sign: "21 °C" becomes "21°". A string
     * without " °F" or " °C" is returned unchanged.
     */
    private String formatTemperature(String input) {
        return input.replace(" \u00B0F", "\u00B0").replace(" \u00B0C", "\u00B0");
    }

}
