/*
 * Flutter host activity that adds no behavior of its own to FlutterActivity.
 */
package com.callelia.callelia;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
