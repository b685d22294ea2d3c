/*
 * Matching ignores case whatever the flags, and null text throws; GeckoView honours match case and
 * repeats the last search on null.
 */
package org.mozilla.geckoview;

import java.util.Locale;

/**
 * Stand-in for GeckoView's SessionFinder: counts case-insensitive matches in the current page's
 * text and steps through them, forward or back.
 */
public class SessionFinder {
  private final GeckoSession session;
  private String searchText;
  private int current;

  SessionFinder(GeckoSession session) {
    this.session = session;
  }

  public GeckoResult<GeckoSession.FinderResult> find(String text, int flags) {
    if (!text.equals(searchText)) {
      searchText = text;
      current = 0;
    }
    String page = session.pageText.toLowerCase(Locale.ROOT);
    String needle = text.toLowerCase(Locale.ROOT);
    int total = 0;
    for (int index = page.indexOf(needle); needle.length() > 0 && index != -1; index = page.indexOf(needle, index + needle.length())) {
      total++;
    }
    if (total == 0) {
      current = 0;
    } else if ((flags & GeckoSession.FINDER_FIND_BACKWARDS) != 0) {
      current = current <= 1 ? total : current - 1;
    } else {
      current = current >= total ? 1 : current + 1;
    }
    return GeckoResult.fromValue(new GeckoSession.FinderResult(total, current));
  }

  public void clear() {
    searchText = null;
    current = 0;
  }
}
