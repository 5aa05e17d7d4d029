/*
 * Shows the terms screen by inflating its layout when the activity is created; it keeps no state
 * and has no behaviour beyond that layout.
 */
package au.com.evrevio.lehrastudioultimate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TermsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
