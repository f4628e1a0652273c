// Stand-in part: replaces Robolectric's shadow of android.nfc.tech.BasicTagTechnology, which fakes
// connect/close, so that NfcA calls go through to the INfcTag of the tag (NodeStub).
package com.dalvomex.lrn_remote.stubs;

import org.robolectric.annotation.Implements;

/**
 * No method is shadowed, so Android's own code runs.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class CallThroughBasicTagTechnology {
}
