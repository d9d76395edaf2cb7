/*
 * Top-level adapter for the settings screen: each row is one ClusterSetting from the
 * ISettingsGroupModel and shows its icon, its title and a one-line summary of the first
 * BaseSetting's value. Each row also gets a nested BaseSettingsListAdapter that receives this
 * adapter to notify. Every getView call saves the whole model through ConfigurationService, so
 * each rebind persists the current values, including rebinds triggered by edits in the nested
 * adapter. Rows always bind with the nested list hidden, and tapping the open arrow only triggers
 * a rebind.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ClusterSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.ISettingsGroupModel;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;

public class ClusterSettingsListAdapter extends BaseAdapter {
    private static final String TAG = ClusterSettingsListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private ISettingsGroupModel settingsModel = null;
    private Context context = null;
    /**
     * MessageFormat pattern that appends an ellipsis to a truncated summary.
     */
    private static final String longEmailFormat = "{0}...";

    /**
     * Child views of one row, each looked up on first use and then kept.
     */
    static class ClusterSettingViewHolder {
        private TextView title = null;
        private TextView value = null;
        private ImageView itemIcon = null;
        private ImageButton openArrow = null;
        private ImageView closedArrow = null;
        private ListView baseSettingsListView = null;
        private View baseView = null;
        
        ClusterSettingViewHolder(View baseView) {
            this.baseView = baseView;
        }

        ListView getbaseSettingsListView() {
            if (baseSettingsListView == null) {
                baseSettingsListView = (ListView) baseView.findViewById(R.id.settings_screen_basesettings_list_view);
            }
            return baseSettingsListView;
        }

        ImageButton getOpenArrow() {
            if (openArrow == null) {
                openArrow = (ImageButton) baseView.findViewById(R.id.settings_screen_item_open_arrow);
            }
            return openArrow;
        }
        
        ImageView getClosedArrow() {
            if (closedArrow == null) {
                closedArrow = (ImageView) baseView.findViewById(R.id.settings_screen_item_close_arrow);
            }
            return closedArrow;
        }
        
        ImageView getItemIcon() {
            if (itemIcon == null) {
                itemIcon = (ImageView) baseView.findViewById(R.id.settings_screen_item_icon);
            }
            return itemIcon;
        }

        TextView getTitle() {
            if (title == null) {
                title = (TextView) baseView.findViewById(R.id.settings_screen_item_setting_title);
            }
            return title;
        }

        TextView getValue() {
            if (value == null) {
                value = (TextView) baseView.findViewById(R.id.settings_screen_item_setting_value);
            }
            return value;
        }
    }

    public ClusterSettingsListAdapter(Context context, ISettingsGroupModel settingsModel) {
        mInflater = LayoutInflater.from(context);
        this.settingsModel = settingsModel;
        this.context = context;
    }
    
    public int getCount() {
        return settingsModel.getSettingsList().size();
    }

    public Object getItem(int position) {
        ClusterSetting currentSetting = (ClusterSetting) settingsModel.getSettingsList().get(position);
        return currentSetting;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ClusterSettingViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.settings_screen_item,
                    parent, false);
            holder = new ClusterSettingViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            
            holder = (ClusterSettingViewHolder) convertView.getTag();
        }
    
        //bind
        holder.getOpenArrow().setOnClickListener(new View.OnClickListener() {
            
            
            // Rebinds all rows; with the resets below, each row shows its collapsed state again.
            public void onClick(View v) {
                notifyDataSetChanged();
            }
        });
      
        // Saved on every bind, so persistence happens whenever the list redraws, not only after
        // explicit edits.
        ConfigurationService configurationService = ConfigurationService.getInstance();
        configurationService.save(settingsModel, context);
        // Rows always bind collapsed: nested list gone, value and closed arrow visible, open arrow
        // invisible but still taking space.
        holder.getbaseSettingsListView().setVisibility(View.GONE);
        holder.getValue().setVisibility(View.VISIBLE);
        holder.getClosedArrow().setVisibility(View.VISIBLE);
        holder.getOpenArrow().setVisibility(View.INVISIBLE);
        // Odd positions use one background drawable and even positions the other; position 3, for
        // example, gets ss_settings_list_item_background_drawable.
        int backgroundId = (position % 2 == 1) ? R.drawable.ss_settings_list_item_background_drawable :
            R.drawable.ss_settings_list_item_background_drawable1 ;
        convertView.setBackgroundResource(backgroundId);
        ClusterSetting currentSetting = (ClusterSetting) settingsModel.getSettingsList().get(position);
        holder.getItemIcon().setBackgroundResource(currentSetting.getIconId());
        holder.getTitle().setText(currentSetting.getTitle());
        // The summary comes only from the first BaseSetting, so each cluster needs at least one.
        BaseSetting firstBaseSetting = (BaseSetting) currentSetting.getBaseSettingsList().get(0);
        if(firstBaseSetting.hasOptionsMap()) {
            // For an option setting the summary is the label mapped to the stored key, not the key
            // itself.
            String settingValueOptionsMap = (String)( firstBaseSetting.getOptionsMap().get(firstBaseSetting.getValue()));
            // A label over 25 characters keeps its first 25 and gains "...": a 30-character label
            // shows 25 characters, then the ellipsis.
            if(settingValueOptionsMap.length() > 25) {
                holder.getValue().setText(MessageFormat.format(longEmailFormat, settingValueOptionsMap.substring(0,25)));
            } else {
                holder.getValue().setText(settingValueOptionsMap);
            }
        } else { 
             // A free-text value is shown through toString, with the same 25-character cut.
             String settingValueEditText = (String) ((BaseSetting) currentSetting.getBaseSettingsList().get(0)).getValue().toString();
             if(settingValueEditText.length() > 25) { 
                 holder.getValue().setText(MessageFormat.format(longEmailFormat, settingValueEditText.substring(0,25)));
             } else {
                 holder.getValue().setText(settingValueEditText);
             }
        }
   
         
        // A new nested adapter is made on each bind and given this adapter, so a committed edit
        // rebinds the cluster rows and refreshes the summary.
        BaseSettingsListAdapter itemSettingsAdapter = new BaseSettingsListAdapter(this, context, (ClusterSetting) settingsModel.getSettingsList().get(position));
        holder.getbaseSettingsListView().setAdapter(itemSettingsAdapter);
        holder.getbaseSettingsListView().setDivider(null);
        holder.getbaseSettingsListView().setDividerHeight(0);
        holder.getbaseSettingsListView().setBackgroundDrawable(null);
        // The nested list height is set explicitly from its contents, so the list has room for
        // every entry.
        int settingHeight = getClusterSettingHeight(currentSetting);
       holder.getbaseSettingsListView().getLayoutParams().height = settingHeight;
       parent.getParent().recomputeViewAttributes(holder.getbaseSettingsListView());
        return convertView;
    }
    
    /**
     * Adds 26 per option for each option setting and 26 for each free-text setting. One 3-option
     * setting plus two text settings give 78 + 52 = 130. This matches the per-option height
     * BaseSettingsListAdapter uses.
     */
    private int getClusterSettingHeight(ClusterSetting currentSetting) {
        int settingHeight = 0;
        for(BaseSetting bs:currentSetting.getBaseSettingsList()) { 
            if(bs.hasOptionsMap()) {
                int noOptions = bs.getOptionsMap().size();
                settingHeight += noOptions * 26;
            } else { 
                final int singleElementHeight = 26;
                settingHeight = settingHeight + singleElementHeight;
            }
        }
        return settingHeight;
    }

}
