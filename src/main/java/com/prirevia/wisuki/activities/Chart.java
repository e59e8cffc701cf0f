package com.prirevia.wisuki.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.ui.ChartView;
import com.prirevia.wisuki.ui.ObservableScrollView;
import com.prirevia.wisuki.util.CubicSpline;

import org.joda.time.DateTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.function.ToDoubleFunction;

/**
 * Landscape chart of a spot's forecast. It reads the spot id from "spot" and places the pointer
 * at "selected_date".
 */
public class Chart extends AppCompatActivity {

    /**
     * ChartView places one condition every 10 minutes, so each forecast hour is split in six.
     */
    private static final int STEPS_PER_HOUR = 6;

    /**
     * Widest bitmap drawn, a texture size every current GPU accepts.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    private ChartView mChartView;
    private View mUpgradeToPROView;
    /**
     * Hides the upgrade view when a PRO status update is broadcast. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mProChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUpgradeToPROView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for shared objects in memory
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        setContentView(R.layout.activity_chart);

        Spot spot = SharedMemoryManager.getInstance(this).getSpot(getIntent().getIntExtra("spot", 0));
        DateTime selectedDate = (DateTime) getIntent().getSerializableExtra("selected_date");
        // A missing date falls back to the current time.
        if (selectedDate == null) {
            selectedDate = new DateTime();
        }

        final ObservableScrollView holder = findViewById(R.id.chartHolder);

        mChartView = new ChartView(this,
                interpolate(spot.getForecast().getPlainConditions(), spot.getForecast().getTimezoneId()),
                spot);
        mChartView.setMaxTextureSize(MAX_TEXTURE_SIZE);
        mChartView.setDateTexView((TextView) findViewById(R.id.chartDateTextView));
        mChartView.setPointerInfoView((LinearLayout) findViewById(R.id.pointerInfoLayout));
        mChartView.setView((ImageView) findViewById(R.id.chartImageView));
        mChartView.setContainer((RelativeLayout) findViewById(R.id.chartContainer));
        mChartView.setHolder(holder);
        mChartView.setInfoLabelsLayout((RelativeLayout) findViewById(R.id.infoLabelsLayout));
        mChartView.setZoomLayout((RelativeLayout) findViewById(R.id.zoomLayout));
        mChartView.setInitPointerDate(selectedDate);

        mUpgradeToPROView = WkUtilities.addUpgradeToProView(this, (RelativeLayout) findViewById(R.id.chartRootLayout), WkUtilities.UPGRADE_GRAPH_VIEW);
        Broadcaster.registerForProUpdates(this, mProChangeReceiver);
        if (!spot.isSessionData())
            WkUtilities.evaluateUpgradeToPro(this, mUpgradeToPROView, WkUtilities.UPGRADE_GRAPH_VIEW);

        // The holder is measured once laid out. The bitmap is built off the UI thread; ChartView
        // posts its view work back to it.
        holder.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mChartView.draw();
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mChartView.onDestroy();
        WkUtilities.unSubscribeUpgradeToProView(mUpgradeToPROView);
        Broadcaster.unregisterReceiver(this, mProChangeReceiver);
        super.onDestroy();
    }

    /**
     * Splits every hour between two forecast conditions into 10-minute conditions, using cubic
     * splines over the hourly values. Directions are splined as unit-vector components, as the
     * forecast itself does.
     */
    private static ArrayList<ForecastCondition> interpolate(ArrayList<ForecastCondition> hourly, String timezoneId) {
        CubicSpline windAverage = spline(hourly, ForecastCondition::getWindAverage);
        CubicSpline windGust = spline(hourly, ForecastCondition::getWindGust);
        CubicSpline windX = spline(hourly, c -> Math.cos(Math.toRadians(90 - c.getWindDir())));
        CubicSpline windY = spline(hourly, c -> Math.sin(Math.toRadians(90 - c.getWindDir())));
        CubicSpline waveHeight = spline(hourly, ForecastCondition::getWaveHeight);
        CubicSpline wavePeriod = spline(hourly, ForecastCondition::getWavePeriod);
        CubicSpline waveX = spline(hourly, c -> Math.cos(Math.toRadians(90 - c.getWaveDir())));
        CubicSpline waveY = spline(hourly, c -> Math.sin(Math.toRadians(90 - c.getWaveDir())));
        CubicSpline temperature = spline(hourly, ForecastCondition::getTemperature);
        CubicSpline clouds = spline(hourly, ForecastCondition::getClouds);
        CubicSpline precipitation = spline(hourly, ForecastCondition::getPrecipitation);
        CubicSpline tide = spline(hourly, ForecastCondition::getTide);

        ArrayList<ForecastCondition> result = new ArrayList<>();
        for (int i = 0; i < hourly.size(); i++) {
            ForecastCondition hour = hourly.get(i);
            result.add(hour);
            if (i == hourly.size() - 1) {
                break;
            }
            for (int step = 1; step < STEPS_PER_HOUR; step++) {
                double offset = (double) step / STEPS_PER_HOUR;
                ForecastCondition condition;
                try {
                    condition = new ForecastCondition(hour.getSunrise(), hour.getSunset(), timezoneId);
                    condition.setDate(hour.getDate().plusMinutes(step * 60 / STEPS_PER_HOUR));
                    condition.setIsNightCondition();
                } catch (ParseException e) {
                    continue;
                }
                condition.setWindAverage(windAverage.interpolate(i, offset));
                condition.setWindGust(windGust.interpolate(i, offset));
                condition.setWindDir(bearing(windX.interpolate(i, offset), windY.interpolate(i, offset)));
                condition.setWaveHeight(waveHeight.interpolate(i, offset));
                condition.setWavePeriod(wavePeriod.interpolate(i, offset));
                condition.setWaveDir(bearing(waveX.interpolate(i, offset), waveY.interpolate(i, offset)));
                condition.setTemperature(temperature.interpolate(i, offset));
                condition.setClouds(clouds.interpolate(i, offset));
                condition.setPrecipitation(precipitation.interpolate(i, offset));
                condition.setTide(tide.interpolate(i, offset));
                condition.setHasWaves(hour.hasWaves());
                condition.setHasTide(hour.hasTide());
                condition.setEmptyCondition(false);
                result.add(condition);
            }
        }
        return result;
    }

    private static CubicSpline spline(ArrayList<ForecastCondition> conditions, ToDoubleFunction<ForecastCondition> value) {
        double[] values = new double[conditions.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = value.applyAsDouble(conditions.get(i));
        }
        return new CubicSpline(values);
    }

    /**
     * Turns unit-vector components back into a bearing in 0..359.
     */
    private static int bearing(double x, double y) {
        int bearing = (int) (90 - Math.toDegrees(Math.atan2(y, x)));
        return bearing < 0 ? bearing + 360 : bearing;
    }
}
