// Stand-in for the Answers analytics kit, which is not rebuilt here: it reports nothing.
package com.crashlytics.android.answers;

public class Answers {
}
