// Stand-in for StartApp's ad base type.
package com.startapp.android.publish;

public class Ad {
}
