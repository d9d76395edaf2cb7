/*
 * Renders each BaseSetting of one ClusterSetting as a list row. A setting with an options map gets
 * a nested options list backed by OptionsListAdapter; any other setting gets an editable text
 * field. Choosing an option, or pressing Enter on a non-empty value, writes the value into the
 * BaseSetting and calls notifyDataSetChanged on the outer adapter held in adapterForNotify, so the
 * parent list rebuilds its rows. Losing focus also stores the typed text, but notifies no adapter.
 * The text field also drives an email validity icon through TextInputValidator, refreshed on every
 * text change.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.settings.configuration.BaseSetting;
import com.fenlatro.mobile.tripjournal.settings.configuration.ClusterSetting;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.Map;

public class BaseSettingsListAdapter extends BaseAdapter {
    private static final String TAG = BaseSettingsListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private ClusterSetting listItemSettingModel = null;
    private Context context = null;
    /**
     * Outer adapter refreshed after a value is committed; ClusterSettingsListAdapter passes itself
     * here, so its summary row text is rebuilt.
     */
    private BaseAdapter adapterForNotify;
    
    /**
     * Text put back into the field when Enter is pressed on an empty value; the Enter handler
     * never stores this text.
     */
    public static final String EMAIL_ADDRESS = "<email address>";  

    /**
     * Holds child views of one inflated row so recycled rows can reuse them; the options list and
     * value field are looked up on first use and kept.
     */
    static class BaseSettingViewHolder {
        private View baseView = null;
        private ListView optionsList = null;
        private EditText valueEditText = null;
        private ImageView emailAlert = null;
        
        public BaseSettingViewHolder(View baseView) {
            this.baseView = baseView;
        }

        ListView getOptionsList() {
            if (optionsList == null) {
                optionsList = (ListView) baseView.findViewById(R.id.settings_screen_options_list_view);
            }
            return optionsList;
        }
        
        /**
         * The first lookup also sets the field's background and input type; later calls return the
         * same configured view.
         */
        EditText getValueEditText() {
            if (valueEditText == null) {
                valueEditText = (EditText) baseView.findViewById(R.id.settings_screen_item_value_edit_text);
                valueEditText.setBackgroundResource(R.drawable.pe_credentials_background);
                valueEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            return valueEditText;
        }
        
        ImageView getEmailAlert() {
            emailAlert = (ImageView) baseView.findViewById(R.id.settings_email_alert);
            return emailAlert;
        }
    }

    public BaseSettingsListAdapter(BaseAdapter adapterForNotify, Context context, ClusterSetting listItemSettingModel) {
        mInflater = LayoutInflater.from(context);
        this.listItemSettingModel = listItemSettingModel;
        this.context = context;
        this.adapterForNotify = adapterForNotify;
    }
    
    public int getCount() {
        return listItemSettingModel.getBaseSettingsList().size();
    }

    public Object getItem(int position) {
        return listItemSettingModel.getBaseSettingsList().get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the holder from convertView when one is given, then configures the row according to
     * whether the setting has an options map. The click, key and focus listeners are set anew on
     * each bind and replace earlier ones; the text watcher is added rather than replaced.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseSettingViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.settings_screen_basesetting_item,
                    parent, false);
            holder = new BaseSettingViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseSettingViewHolder) convertView.getTag();
        }
      
        final BaseSetting currentSetting = (BaseSetting) listItemSettingModel.getBaseSettingsList().get(position);
        holder.getOptionsList().setDivider(null);
        holder.getOptionsList().setDividerHeight(0);
        holder.getOptionsList().setBackgroundDrawable(null);
        // Final copy so the anonymous listeners below can capture the holder.
        final BaseSettingViewHolder finalHolder = holder;
        if(currentSetting.hasOptionsMap()) { 
            finalHolder.getValueEditText().setVisibility(View.GONE);
            finalHolder.getEmailAlert().setVisibility(View.GONE);
            final Map<Object, String> currentOptionsMap = currentSetting.getOptionsMap();
            // This key array lines up with the labels OptionsListAdapter builds from values() of
            // the same map, so a clicked position indexes the key for that label. It relies on
            // keySet and values iterating the map in the same order.
            final Object[] keysArray = currentOptionsMap.keySet().toArray(new Object[1]);
            final OptionsListAdapter optionAdapter = new OptionsListAdapter(context, currentSetting, R.layout.settings_screen_item_option); 
            int noOptions = currentSetting.getOptionsMap().size();
            // Height is 26 per option, so 3 options give 78 and the nested list has room for every
            // option; the grandparent is then asked to recompute attributes for the resized child.
            holder.getOptionsList().getLayoutParams().height = noOptions * 26;
            parent.getParent().recomputeViewAttributes(holder.getOptionsList());
            finalHolder.getOptionsList().setAdapter(optionAdapter);
            OnItemClickListener onItemSelectedListener = new OnItemClickListener() {
                
                // Stores the key for the clicked label. It then refreshes the options list, so the
                // selected label gets the value style, and the outer adapter, so its summary
                // updates.
                public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
                        currentSetting.setValue(keysArray[position]);
                        finalHolder.getValueEditText().setVisibility(View.VISIBLE);
                        optionAdapter.notifyDataSetChanged();
                        adapterForNotify.notifyDataSetChanged();
                }
             };
             holder.getOptionsList().setOnItemClickListener(onItemSelectedListener);
        } else { 
            // Free-text setting: the options list is hidden and the field shows the current value,
            // which must be a String for the cast to succeed.
            holder.getOptionsList().setVisibility(View.GONE);
            final EditText valueEditText = holder.getValueEditText(); 
            valueEditText.setText((String)currentSetting.getValue());
            valueEditText.setBackgroundColor(Color.TRANSPARENT);
            // Masking is applied only to password settings.
            if(currentSetting.isPasswordSetting()) {
                valueEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            OnKeyListener keyListener = new OnKeyListener() {
                
                
                // Acts only on Enter key-down. An empty field, or one already holding
                // EMAIL_ADDRESS, is reset to EMAIL_ADDRESS and the keyboard hidden without saving,
                // and false is returned so the event continues. Any other text is saved, the
                // options list view made visible, the outer adapter notified, and true returned to
                // consume the key.
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE );
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if(valueEditText.getText().toString().equals("") || (EMAIL_ADDRESS.equals(valueEditText.getText().toString()))) { 
                            valueEditText.setText(EMAIL_ADDRESS);
                            imm.hideSoftInputFromWindow(finalHolder.getOptionsList().getWindowToken(), 0);
                        } else { 
                            currentSetting.setValue(valueEditText.getText().toString());
                            finalHolder.getOptionsList().setVisibility(View.VISIBLE);
                            imm.hideSoftInputFromWindow(finalHolder.getOptionsList().getWindowToken(), 0);
                            adapterForNotify.notifyDataSetChanged();
                            handled = true;
                        }
                    }
                
                    return handled;
                }
                
               
            };
            // The icon starts from the current text: the correct icon only for non-empty text that
            // passes validateEmailAddress, otherwise the wrong one.
            final ImageView emailAlert = holder.getEmailAlert(); 
            String email = valueEditText.getText().toString();
            if(!email.equals("") && (TextInputValidator.validateEmailAddress(email))) { 
                emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_correct_email_address));
            } else { 
                emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_wrong_email_address));
            }
            TextWatcher textWatcher = new TextWatcher() {
                
                
                // Revalidates the whole field text on every change so the icon follows typing;
                // unlike the initial check, empty text is judged by the validator alone.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(TextInputValidator.validateEmailAddress(valueEditText.getText().toString())){ 
                        emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_correct_email_address));
                    } else { 
                        emailAlert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sf_wrong_email_address));
                    }
                }
                
               
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                
                }
                
                
                public void afterTextChanged(Editable s) {

                
                }
            };
            valueEditText.addTextChangedListener(textWatcher);
            OnFocusChangeListener focusListener = new OnFocusChangeListener() {
                
                // Saving on focus loss keeps text that was never confirmed with Enter; no adapter
                // is notified, so summaries update only on a later rebind.
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) { 
                        currentSetting.setValue(valueEditText.getText().toString());
                    }
                }
            };
            valueEditText.setOnFocusChangeListener(focusListener);
            valueEditText.setOnKeyListener(keyListener);
        }
        return convertView;
    }
}
