// Stand-in for a Play services util value that o00 reads from its first provider.
package com.google.android.gms.common.util;

public class e_2 {
}
