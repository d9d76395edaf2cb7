/*
 * A screen that shows one string resource, given as an int extra under MESSAGE_KEY, and closes
 * when its OK button is pressed.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournalfull.R;

public class ErrorMessageActivity extends Activity {

    public static String MESSAGE_KEY = "MESSAGE_KEY";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The extra must be a string resource id. If it is missing, the default 0 reaches setText,
        // and the resource lookup fails there.
        int resouceId = getIntent().getIntExtra(MESSAGE_KEY, 0);
        
        setContentView(R.layout.error_message_layout);
        TextView label = (TextView)findViewById(R.id.error_message_label);
        label.setText(resouceId);
        
        Button finish = (Button)findViewById(R.id.error_message_ok_button);
        finish.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    
}
