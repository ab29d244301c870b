package common;

import androidx.appcompat.app.AppCompatActivity;

/** Base class of the app's own (non-settings) screens. */
public class BaseActivity extends AppCompatActivity {
}
