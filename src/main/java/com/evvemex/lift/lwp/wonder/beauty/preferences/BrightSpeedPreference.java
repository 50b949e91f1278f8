/*
 * Shows two seek bars in a settings screen, one for wallpaper brightness and one for animation
 * speed, both seeded from static fields of LiveWallpaperService when the view is built. While a
 * bar moves, onProgressChanged turns its progress into a pending value, and a brightness change
 * goes straight to the BrightnessView preview. Only onStopTrackingTouch writes the pending value
 * back to the static field, so the service keeps its old value until the finger lifts.
 */
package com.evvemex.lift.lwp.wonder.beauty.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvemex.lift.lwp.wonder.beauty.LiveWallpaperService;
import com.evvemex.lift.lwp.wonder.beauty.R;
import com.evvemex.lift.lwp.wonder.beauty.utils.BrightnessView;

public class BrightSpeedPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener {

    private LayoutInflater inflater;
    private View view;
    private BrightnessView brightnessView;
    private SeekBar brightnessSeek, speedSeek;

    private TextView speedText;
    /**
     * Pending values that wait between a progress change and the release of the bar; they hold
     * service units (brightness 0..150, speed as the X multiplier), not bar progress.
     */
    private int brightnessValue;
    private int speedValue;

    public BrightSpeedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrightSpeedPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.brightspeed, parent, false);

        speedText = (TextView) view.findViewById(R.id.txt_speed_progress);
        brightnessView = (BrightnessView) view.findViewById(R.id.brightness_view);
        // With brightness 90 the bar starts at (150-90)/1.5 = 40; the cast truncates, so 91 gives
        // 39, which onProgressChanged maps back to 91.
        brightnessSeek = (SeekBar) view.findViewById(R.id.seek_brightness);
        speedSeek = (SeekBar) view.findViewById(R.id.seek_speed);

        // brightness value 150..0 maps to seek bar progress 0..100
        brightnessSeek.setProgress((int) ((150-LiveWallpaperService.brightness)/1.5));

        // speeds 0 and 1 are both shown as 1X
        if (LiveWallpaperService.speed==0) {
            speedSeek.setProgress(0);
            speedText.setText("1X");
            } else
        if (LiveWallpaperService.speed==1) {
            speedSeek.setProgress(0);
            speedText.setText("1X");
        } else{
            // Speed 3 starts the bar at progress 20, the first progress that maps back to 3.
            speedSeek.setProgress((LiveWallpaperService.speed-1)*10);
            speedText.setText(LiveWallpaperService.speed + "X");
        }

        // Listeners are attached after the bars are seeded, so seeding does not fire
        // onProgressChanged. The values start as they are, so a tap that moves nothing keeps them.
        brightnessValue = LiveWallpaperService.brightness;
        speedValue = LiveWallpaperService.speed;
        speedSeek.setOnSeekBarChangeListener(this);
        brightnessSeek.setOnSeekBarChangeListener(this);



        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // One listener serves both bars, so the bar's id picks the conversion; fromUser is not
        // checked, so any progress change updates the pending value.
        switch (seekBar.getId()) {
            case R.id.seek_brightness:
                // Inverse of the seeding formula: progress 40 gives (100-40)*1.5 = 90, and the
                // preview redraws at once while the service value waits for release.
                brightnessValue = (int) ((100-progress)*1.5);
                brightnessView.setBrightness(brightnessValue);
                break;
            case R.id.seek_speed:
                // Integer division groups progress in tens: 0..9 give 1, 10..19 give 2, 90 gives
                // 10, so the label moves one step per ten units.
                speedValue = (progress+10)/10;
                // At 10 the label is set as the literal 10X; other values print the number
                // followed by X, which gives the same form.
                if (!(speedValue-10==0)){
                    speedText.setText(speedValue + "X");
                } else {
                    speedText.setText("10X");
                }
                 break;
        }
    }

    /**
     * Nothing is needed when a drag starts; values come from onProgressChanged and are stored on
     * release.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Prints an empty line to standard output; onStopTrackingTouch calls it before storing.
     */
    public void log(){
        System.out.println("");
    }

    /**
     * Stores the last value computed in onProgressChanged, or the value the bar was seeded with.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        log();
        switch (seekBar.getId()) {
            case R.id.seek_brightness:
                LiveWallpaperService.brightness = brightnessValue;
                break;
            case R.id.seek_speed:
                LiveWallpaperService.speed = speedValue;
                break;
        }
    }
}
