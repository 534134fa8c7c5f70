// Stand-in for androidx.appcompat's AppCompatActivity: a plain Activity. The real AAR's resources
// need library R classes and attributes that Debian's aapt, linking against its framework-res, can't make.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
