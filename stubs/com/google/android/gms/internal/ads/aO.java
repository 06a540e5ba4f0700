// Stand-in for a Google Mobile Ads internal value that o00 reads from its second provider.
package com.google.android.gms.internal.ads;

public class aO {
}
