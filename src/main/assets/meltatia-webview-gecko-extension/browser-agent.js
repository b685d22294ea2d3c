// The browser agent: a content script in every frame. It talks to GeckoWebView through the
// native app "meltatia.browserAgent": it runs the scripts it is sent in the page, forwards the
// top-level page's console messages, and gives the page the pointer input that GeckoWebView sends
// through scripts.
(function () {
  const page = window.wrappedJSObject || window;
  const toPage = (value) => typeof cloneInto === 'function' ? cloneInto(value, window, { cloneFunctions: true }) : value;
  const port = browser.runtime.connectNative('meltatia.browserAgent');

  port.onMessage.addListener((message) => {
    if (message.type !== 'meltatia.executeJavaScript') {
      return;
    }
    let result;
    try {
      result = page.eval(message.javaScript);
    } catch (error) {
      result = error;
    }
    if (message.resultCallbackId != null) {
      port.postMessage({ type: 'meltatia.webview.executeJavaScriptResult', resultCallbackId: message.resultCallbackId, result: String(result) });
    }
  });

  for (const level of ['log', 'info', 'warn', 'error', 'debug']) {
    const original = page.console[level];
    page.console[level] = toPage(function (...args) {
      // Only the top-level frame is told whether console messages are wanted.
      if (window === window.top && page._meltatiaConsoleEnabled !== false) {
        port.postMessage({ type: 'meltatia.webview.consoleMessageLogged', level, message: args.map(String).join(' ') });
      }
      return original.apply(page.console, args);
    });
  }

  // GeckoWebView's buttons: 0 primary, 1 secondary, 2 tertiary. The DOM's: 0 primary, 1 middle,
  // 2 secondary.
  const domButtons = [0, 2, 1];
  const dispatch = (type, x, y, button, detail) => {
    const target = document.elementFromPoint(x, y) || document.documentElement;
    const domButton = domButtons[button] || 0;
    target.dispatchEvent(new MouseEvent(type, {
      bubbles: true, cancelable: true, view: window, clientX: x, clientY: y,
      button: domButton, buttons: type === 'mousedown' ? [1, 4, 2][domButton] : 0, detail
    }));
  };
  page._meltatiaInternal = toPage({
    pointerInputManager: {
      click(x, y) {
        dispatch('mousedown', x, y, 0, 1);
        dispatch('mouseup', x, y, 0, 1);
        dispatch('click', x, y, 0, 1);
      },
      pointerDown(x, y, button, clickCount) {
        dispatch('mousedown', x, y, button, clickCount);
      },
      pointerUp(x, y, button, clickCount) {
        dispatch('mouseup', x, y, button, clickCount);
        dispatch(button === 1 ? 'contextmenu' : 'click', x, y, button, clickCount);
        if (clickCount === 2) {
          dispatch('dblclick', x, y, button, clickCount);
        }
      }
    }
  });

  port.postMessage('meltatia.webview.gecko.browserAgentReady');
})();
