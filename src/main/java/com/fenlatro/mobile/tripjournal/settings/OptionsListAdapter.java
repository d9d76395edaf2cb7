/*
 * Shows the labels of one BaseSetting's options map as rows. The label matching the setting's
 * current value gets the value style, and every other label gets the option-item style.
 * BaseSettingsListAdapter hosts it and refreshes it after a selection.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournalfull.R;

public class OptionsListAdapter extends ArrayAdapter<String>{
    
    Context context; 
    String[] items = null;
    BaseSetting currentSetting;
 
    public OptionsListAdapter(Context context, BaseSetting currentSetting, int layoutResourceId) 
    {
      super(context, layoutResourceId, currentSetting.getOptionsMap().values().toArray(new String[1]));
      this.context = context;      
      // Labels in values() order, the same order BaseSettingsListAdapter uses for its key array,
      // so row positions match keys.
      items = (String[]) currentSetting.getOptionsMap().values().toArray(new String[1]);
      this.currentSetting = currentSetting;
    }
    
 
    public View getView(int position, View convertView, ViewGroup parent) {
         
        View row = convertView;
       
      
        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.settings_screen_item_option, null);
        }
          
        TextView label = (TextView)row.findViewById(R.id.settings_screen_item_option_text_view);
        label.setText(items[position]); 
        // The current label is looked up on each bind, so notifyDataSetChanged after a selection
        // moves the highlight.
        if(items[position].equals(currentSetting.getOptionsMap().get(currentSetting.getValue()))) {
            label.setTextAppearance(context, R.style.SettingsScreen_setting_value);
        } else { 
            label.setTextAppearance(context, R.style.SettingsScreen_setting_option_item);
        }
        return row;
    }
}
