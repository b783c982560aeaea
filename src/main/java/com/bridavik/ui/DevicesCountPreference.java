/*
 * A settings preference row that shows a device count in a text view inside its bound layout. The
 * count can be pushed directly through setDevicesCount(int), or read from a DeviceCountInterface
 * set through setDeviceCountInterface, which is asked again each time the view is bound. Before
 * binding, or without a source, updates are ignored.
 */
package com.bridavik.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.ui.widgets.DeviceCountInterface;

public class DevicesCountPreference extends Preference {

    private TextView countView;

    private DeviceCountInterface countInterface;

    public DevicesCountPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DevicesCountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DevicesCountPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        countView = view.findViewById(R.id.account_pref_adv_devices_count);

        setDevicesCount();

    }

    /**
     * A value pushed before the view is bound is dropped, not stored for later binding.
     */
    public void setDevicesCount(int value){

        if(countView!=null){
            countView.setText(String.valueOf(value));
        }
    }

    public void setDevicesCount(){

        if(countView!=null && countInterface!=null){
            countView.setText(String.valueOf(countInterface.getCount()));
        }
    }

    public void setDeviceCountInterface(DeviceCountInterface countInterface){
        this.countInterface = countInterface;
    }
}
