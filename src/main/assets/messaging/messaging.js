// Content script: connects the page to the app's native port "browser".
// Page -> app: window.postMessage({command, params, callback}).
// App -> page: {script, callback}; the script runs in the page, and when a callback is named the
// app gets {callback, value} back.
const port = browser.runtime.connectNative("browser");

port.onMessage.addListener(message => {
  let value = null;
  try {
    value = window.wrappedJSObject.eval(message.script);
  } catch (e) {
    console.error("appdialog script failed: " + e);
  }
  if (message.callback) {
    port.postMessage({callback: message.callback, value: value});
  }
});

window.addEventListener("message", event => {
  const data = event.data;
  if (event.source === window && data && data.command) {
    port.postMessage({command: data.command, params: data.params, callback: data.callback});
  }
});
