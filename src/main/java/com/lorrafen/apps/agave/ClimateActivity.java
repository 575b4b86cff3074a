/*
 * Shows climate readings for the address "weather1": current values, today's forecast and
 * tomorrow's forecast, plus a favorite toggle. On resume, access depends on a stored preference;
 * without it, a non-cancelable dialog appears and its OK button closes the activity. With access,
 * loadWeather starts a climate sync and at once fills the views from the local store. The sync
 * listener retries every 5 seconds after a failure, or after a success that left the store empty.
 * onPause bumps syncGeneration and clears retryHandler, so callbacks started before the pause
 * schedule nothing more.
 */
package com.lorrafen.apps.agave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.model.data.weather.PrecipIntensity;
import com.lorrafen.apps.agaveshared.model.data.weather.PrecipQualifier;
import com.lorrafen.apps.agaveshared.model.data.weather.PrecipType;
import com.lorrafen.apps.agaveshared.model.data.weather.SkyCondition;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherField;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherValueList;

public class ClimateActivity extends MainActivity {

    /**
     * Used both as the analytics screen name and as the log tag.
     */
    private static String TAG = "ClimateActivity";

    private AlertDialog.Builder alertDialogBuilder;
    private ClimateDataSource weatherRecords;
    /**
     * Snapshot from the last populateViews run; focastData reads it, so it must be loaded before
     * that call.
     */
    WeatherValueList weatherData;
    private FavoritesDataSource favoriteStore;

    private ImageView nodeImage;
    TextView currentTemp;
    TextView tempHigh;
    TextView tempLow;
    TextView tempAvg;
    TextView feelsLike;
    TextView humidity;
    TextView pressure;
    TextView dewPoint;
    TextView windSpeed;
    TextView windDirection;
    TextView gustSpeed;
    TextView totalRain;
    TextView light;
    TextView evapotranspiration;
    TextView irrigation;
    TextView waterDeficit;
    TextView elevation;
    TextView conditions;
    TextView forecastTempHigh;
    TextView forecastTempLow;
    TextView forecastTempAvg;
    TextView forecastHumidity;
    TextView forecastRain;
    TextView forecastSnow;
    TextView forecastConditions;
    TextView tomorrowTempHigh;
    TextView tomorrowTempLow;
    TextView tomorrowTempAvg;
    TextView tomorrowHumidity;
    TextView tomorrowRain;
    TextView tomorrowSnow;
    TextView tomorrowConditions;

    private IconMapper iconResolver;
    private CheckBox favoriteCheckBox;

    /**
     * Created on the thread that builds the activity, the main thread. It holds only the sync
     * retries, so onPause can drop all of them with one call.
     */
    private final Handler retryHandler = new Handler();
    /**
     * Each loadWeather captures this value and its callbacks compare against it; a mismatch means
     * the activity has paused since, and no retry is posted. It is volatile so a callback on
     * another thread sees the latest increment.
     */
    private volatile int syncGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentLayout(R.layout.activity_climate);

        weatherRecords = new ClimateDataSource(this);
        favoriteStore = new FavoritesDataSource(this);

        currentTemp = findViewById(R.id.current_temp);
        tempHigh = findViewById(R.id.txt_temp_high);
        tempLow = findViewById(R.id.txt_temp_low);
        tempAvg = findViewById(R.id.txt_temp_avg);
        feelsLike = findViewById(R.id.txt_feels_like);
        humidity = findViewById(R.id.txt_humidity);
        pressure = findViewById(R.id.txt_pressure);
        dewPoint = findViewById(R.id.txt_dewpoint);
        windSpeed = findViewById(R.id.txt_windspeed);
        windDirection = findViewById(R.id.txt_winddir);
        gustSpeed = findViewById(R.id.txt_gust);
        totalRain = findViewById(R.id.txt_ttl_rain);
        light = findViewById(R.id.txt_light);
        evapotranspiration = findViewById(R.id.txt_evapo);
        irrigation = findViewById(R.id.txt_irrigation);
        waterDeficit = findViewById(R.id.txt_water_def);
        elevation = findViewById(R.id.txt_elevation);
        conditions = findViewById(R.id.txt_conditions);
        forecastTempHigh = findViewById(R.id.txt_temp_high_forcast);
        forecastTempLow = findViewById(R.id.txt_temp_low_forcast);
        forecastTempAvg = findViewById(R.id.txt_temp_avg_forcast);
        forecastHumidity = findViewById(R.id.txt_humidity_forcast);
        forecastRain = findViewById(R.id.txt_rain_forcast);
        forecastSnow = findViewById(R.id.txt_snow_forcast);
        forecastConditions = findViewById(R.id.txt_forcast_conditions);
        tomorrowTempHigh = findViewById(R.id.txt_temp_high_tomorrow);
        tomorrowTempLow = findViewById(R.id.txt_temp_low_tomorrow);
        tomorrowTempAvg = findViewById(R.id.txt_temp_avg_tomorrow);
        tomorrowHumidity = findViewById(R.id.txt_humidity_tomorrow);
        tomorrowRain = findViewById(R.id.txt_rain_tomorrow);
        tomorrowSnow = findViewById(R.id.txt_snow_tomorrow);
        tomorrowConditions = findViewById(R.id.txt_tomorrow_conditions);

        favoriteCheckBox = findViewById(R.id.nodeIsFavorite);
        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed tells a user tap apart from the setChecked calls in populateViews, so
                // updates made in code neither play feedback nor write to the favorites store.
                if(buttonView.isPressed()){
                    ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(favoriteCheckBox);
                }

                if(buttonView.isPressed() && isChecked) {
                    // The same address and code pair is passed to the icon mapper in
                    // populateViews.
                    favoriteStore.insertFavorite("weather1", 9996);
                } else if (buttonView.isPressed() && !isChecked){
                    favoriteStore.deleteFavoriteByAddress("weather1");
                }
            }
        });

        // Runs once per creation, before any sync, for the same fixed address.
        AddressHistoryCleaner.getInstance(this).purgeAddressEntries("weather1");

        nodeImage = findViewById(R.id.nodeImage);
        iconResolver = new IconMapper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen(TAG);
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // Defaults to false, so a missing preference denies access and no sync starts.
        if (!AgavePrefs.getBoolean(getString(R.string.pref_weather_allowed_key), false, this)) {
            setBlackoutAlpha(150, true);

            alertDialogBuilder = new AlertDialog.Builder(this);

            // set message and cancelable
            alertDialogBuilder.setMessage(R.string.dialog_climate_no_access);
            // Back cannot dismiss the dialog, so OK, which also finishes the activity, is the only
            // way out.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setIcon(R.drawable.icon_default_agave);

            View dialogTitle = this.getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            ((TextView) dialogTitle.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_climate_no_access_title);
            alertDialogBuilder.setCustomTitle(dialogTitle);

            // set buttons
            alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });

            // create and show alert dialog
            alertDialogBuilder.show();

        }else{
            loadWeather();
        }

    }

    @Override
    protected void onPause() {
        // The generation is bumped before queued retries are cleared, so a sync already in flight
        // cannot queue a new retry after the clear.
        syncGeneration++;
        retryHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Starts a sync with the application token, then reads what is already stored without waiting
     * for it. Example: a call captures generation 3, the activity pauses so syncGeneration becomes
     * 4, then the sync fails; 3 != 4, so no retry is posted.
     */
    private void loadWeather() {
        final int generation = syncGeneration;
        DataSync.syncClimate(getBaseContext(), AgaveApplication.getInstance().token, new TaskListener() {
            @Override
            public void onSuccess() {

                // Retry until climate records are available
                if(generation == syncGeneration && weatherRecords.queryAll().getCount() <= 0) {
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadWeather();
                        }
                    }, 5000);
                }
            }

            @Override
            public void onFailure() {
                AgaveLogger.info(TAG,"SYNC FAILED");
                if (generation != syncGeneration) {
                    return;
                }
                // Each retry calls loadWeather again, which captures the then-current generation
                // and starts a fresh sync.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadWeather();
                    }
                }, 5000);
            }
        });

        // Shows cached records right away; on an empty store populateViews changes nothing, so the
        // views keep their layout text.
        populateViews();
    }

    @Override
    protected void onDataChanged(String key) {
        // The key is ignored; any change reloads every field from the store.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateViews();
            }
        });

    }

    /**
     * Reloads all records from the store and writes every field on the UI thread. With zero
     * records nothing is touched, including the favorite checkbox.
     */
    private void populateViews(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                weatherData = weatherRecords.getAllClimates();

                if (weatherData.size() > 0) {
                    nodeImage.setImageResource(
                            iconResolver.getIconForSpecialCode("weather1", 9996));

                    currentTemp.setText(weatherData.findByName(WeatherField.TEMPERATURE.getLabel()).getValue());
                    tempHigh.setText(weatherData.findByName(WeatherField.TEMPERATURE_HIGH.getLabel()).getValue());
                    tempLow.setText(weatherData.findByName(WeatherField.TEMPERATURE_LOW.getLabel()).getValue());
                    tempAvg.setText(weatherData.findByName(WeatherField.TEMPERATURE_AVERAGE.getLabel()).getValue());
                    feelsLike.setText(weatherData.findByName(WeatherField.FEELS_LIKE.getLabel()).getValue());
                    humidity.setText(weatherData.findByName(WeatherField.HUMIDITY.getLabel()).getValue());
                    pressure.setText(weatherData.findByName(WeatherField.PRESSURE.getLabel()).getValue());
                    dewPoint.setText(weatherData.findByName(WeatherField.DEW_POINT.getLabel()).getValue());
                    windSpeed.setText(weatherData.findByName(WeatherField.WIND_SPEED.getLabel()).getValue());
                    windDirection.setText(weatherData.findByName(WeatherField.WIND_DIRECTION.getLabel()).getValue());
                    gustSpeed.setText(weatherData.findByName(WeatherField.GUST_SPEED.getLabel()).getValue());
                    totalRain.setText(weatherData.findByName(WeatherField.TOTAL_RAIN_TODAY.getLabel()).getValue());
                    light.setText(weatherData.findByName(WeatherField.LIGHT.getLabel()).getValue());
                    evapotranspiration.setText(weatherData.findByName(WeatherField.EVAPOTRANSPIRATION.getLabel()).getValue());
                    irrigation.setText(weatherData.findByName(WeatherField.IRRIGATION_REQUIREMENT.getLabel()).getValue());
                    waterDeficit.setText(weatherData.findByName(WeatherField.WATER_DEFICIT_YESTERDAY.getLabel()).getValue());
                    elevation.setText(weatherData.findByName(WeatherField.ELEVATION.getLabel()).getValue());

                    // Builds the conditions line from enum ordinals stored as strings. The cloud
                    // code indexes SkyCondition, and unless coverage is "0" the coverage,
                    // intensity and weather codes index PrecipQualifier, PrecipIntensity and
                    // PrecipType. Example: cloud "2", coverage "1", intensity "0" and type "3"
                    // give SkyCondition[2] + " with " + PrecipQualifier[1] + " " +
                    // PrecipIntensity[0] + " " + PrecipType[3], each by label.
                    StringBuilder sb = new StringBuilder();
                    try {
                        sb.append(SkyCondition.values()[Integer.parseInt(weatherData.findByName(WeatherField.CLOUD_CONDITION.getLabel()).getValue())].getLabel());
                        if (!weatherData.findByName(WeatherField.COVERAGE.getLabel()).getValue().equals("0")) {
                            sb.append(" with ");
                            sb.append(PrecipQualifier.values()[Integer.parseInt(weatherData.findByName(WeatherField.COVERAGE.getLabel()).getValue())].getLabel());
                            sb.append(" ");
                            sb.append(PrecipIntensity.values()[Integer.parseInt(weatherData.findByName(WeatherField.INTENSITY.getLabel()).getValue())].getLabel());
                            sb.append(" ");
                            sb.append(PrecipType.values()[Integer.parseInt(weatherData.findByName(WeatherField.WEATHER_CONDITION.getLabel()).getValue())].getLabel());
                        }
                        conditions.setText(sb.toString());
                    } catch (Exception e) {
                        if(AgaveApplication.getInstance().paused)e.printStackTrace();
                        conditions.setText("NA");
                    }

                    // Runs inside the same UI-thread runnable, after weatherData was loaded above.
                    focastData();

                    // setChecked here writes nothing to the store because the listener requires
                    // isPressed.
                    if (favoriteStore.getFavoriteByAddress("weather1") != null) {
                        favoriteCheckBox.setChecked(true);
                    } else {
                        favoriteCheckBox.setChecked(false);
                    }
                }

            }
        });
    }

    /**
     * Fills the forecast and tomorrow sections from weatherData. Unlike the current-conditions
     * line, the cloud part and the precipitation part each have their own try. So a bad cloud code
     * still lets the precipitation text through, which then begins with " with ", and a failure
     * leaves a partial or empty string instead of "NA".
     */
    private void focastData() {
        forecastTempHigh.setText(weatherData.findByName(WeatherField.FORECAST_TEMPERATURE_HIGH.getLabel()).getValue());
        forecastTempLow.setText(weatherData.findByName(WeatherField.FORECAST_TEMPERATURE_LOW.getLabel()).getValue());
        forecastTempAvg.setText(weatherData.findByName(WeatherField.FORECAST_AVERAGE_TEMPERATURE.getLabel()).getValue());
        forecastHumidity.setText(weatherData.findByName(WeatherField.FORECAST_HUMIDITY.getLabel()).getValue());
        forecastRain.setText(weatherData.findByName(WeatherField.FORECAST_RAIN.getLabel()).getValue());
        forecastSnow.setText(weatherData.findByName(WeatherField.FORECAST_SNOW.getLabel()).getValue());

        StringBuilder sb = new StringBuilder();
        try {
            sb.append(SkyCondition.values()[Integer.parseInt(weatherData.findByName(WeatherField.FORECAST_CLOUD_CONDITION.getLabel()).getValue())].getLabel());
        } catch (Exception e) {
            if(AgaveApplication.getInstance().paused)e.printStackTrace();
        }
        try {
            // A failure partway keeps what was already appended; for example, a bad intensity code
            // leaves "<sky> with <qualifier> " in the line.
            if (!weatherData.findByName(WeatherField.FORECAST_COVERAGE.getLabel()).getValue().equals("0")) {
                sb.append(" with ");
                sb.append(PrecipQualifier.values()[Integer.parseInt(weatherData.findByName(WeatherField.FORECAST_COVERAGE.getLabel()).getValue())].getLabel());
                sb.append(" ");
                sb.append(PrecipIntensity.values()[Integer.parseInt(weatherData.findByName(WeatherField.FORECAST_INTENSITY.getLabel()).getValue())].getLabel());
                sb.append(" ");
                sb.append(PrecipType.values()[Integer.parseInt(weatherData.findByName(WeatherField.FORECAST_WEATHER_CONDITION.getLabel()).getValue())].getLabel());
            }
        } catch (Exception e) {
            if(AgaveApplication.getInstance().paused)e.printStackTrace();
        }
        forecastConditions.setText(sb.toString());

        tomorrowTempHigh.setText(weatherData.findByName(WeatherField.TOMORROW_TEMPERATURE_HIGH.getLabel()).getValue());
        tomorrowTempLow.setText(weatherData.findByName(WeatherField.TOMORROW_TEMPERATURE_LOW.getLabel()).getValue());
        tomorrowTempAvg.setText(weatherData.findByName(WeatherField.TOMORROW_AVERAGE_TEMPERATURE.getLabel()).getValue());
        tomorrowHumidity.setText(weatherData.findByName(WeatherField.TOMORROW_HUMIDITY.getLabel()).getValue());
        tomorrowRain.setText(weatherData.findByName(WeatherField.TOMORROW_RAIN.getLabel()).getValue());
        tomorrowSnow.setText(weatherData.findByName(WeatherField.TOMORROW_SNOW.getLabel()).getValue());

        // A separate builder, so tomorrow's line never carries leftover text from the forecast
        // line; it uses the same two-try layout with the TOMORROW_ fields.
        StringBuilder sb2 = new StringBuilder();
        try {
            sb2.append(SkyCondition.values()[Integer.parseInt(weatherData.findByName(WeatherField.TOMORROW_CLOUD_CONDITION.getLabel()).getValue())].getLabel());
        } catch (Exception e) {
            if(AgaveApplication.getInstance().paused)e.printStackTrace();
        }

        try {
        if (!weatherData.findByName(WeatherField.TOMORROW_COVERAGE.getLabel()).getValue().equals("0")) {
            sb2.append(" with ");
            sb2.append(PrecipQualifier.values()[Integer.parseInt(weatherData.findByName(WeatherField.TOMORROW_COVERAGE.getLabel()).getValue())].getLabel());
            sb2.append(" ");
            sb2.append(PrecipIntensity.values()[Integer.parseInt(weatherData.findByName(WeatherField.TOMORROW_INTENSITY.getLabel()).getValue())].getLabel());
            sb2.append(" ");
            sb2.append(PrecipType.values()[Integer.parseInt(weatherData.findByName(WeatherField.TOMORROW_WEATHER_CONDITION.getLabel()).getValue())].getLabel());
        }
        } catch (Exception e) {
            if(AgaveApplication.getInstance().paused)e.printStackTrace();
        }

        tomorrowConditions.setText(sb2.toString());
    }
}
