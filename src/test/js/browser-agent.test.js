const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/meltatia-webview-gecko-extension/browser-agent.js'), 'utf8');

// Starts the agent with a fake native port and a fake page whose one element covers x < 50; with
// a top, in a sub-frame.
function startAgent(top) {
  const posted = [];
  const listeners = [];
  const events = [];
  const element = (name) => ({ dispatchEvent: (event) => events.push(`${event.type}@${name}:${event.init.button}:${event.init.detail}`) });
  const [button, body] = [element('button'), element('body')];
  const window = vm.createContext({ console: { log() {}, info() {}, warn() {}, error() {}, debug() {} } });
  window.eval = (code) => vm.runInContext(code, window);
  window.top = top || window;
  const context = {
    window,
    document: { documentElement: body, elementFromPoint: (x) => (x < 50 ? button : null) },
    MouseEvent: class { constructor(type, init) { this.type = type; this.init = init; } },
    browser: { runtime: { connectNative: (name) => {
      assert.strictEqual(name, 'meltatia.browserAgent');
      return { postMessage: (message) => posted.push(JSON.parse(JSON.stringify(message))), onMessage: { addListener: (listener) => listeners.push(listener) } };
    } } }
  };
  vm.runInNewContext(source, context);
  return { posted, events, window, send: (message) => listeners.forEach((listener) => listener(message)) };
}

test('posts that it is ready', () => {
  assert.deepStrictEqual(startAgent().posted, ['meltatia.webview.gecko.browserAgentReady']);
});

test('runs a script in the page and posts its result with its id', () => {
  const agent = startAgent();
  agent.send({ type: 'meltatia.executeJavaScript', javaScript: 'var answer = 6 * 7; answer', resultCallbackId: 'r1' });
  agent.send({ type: 'meltatia.executeJavaScript', javaScript: 'answer + 1' });
  assert.deepStrictEqual(agent.posted.slice(1), [{ type: 'meltatia.webview.executeJavaScriptResult', resultCallbackId: 'r1', result: '42' }]);
  assert.strictEqual(agent.window.answer, 42);
});

test('forwards console messages until the page turns them off', () => {
  const agent = startAgent();
  agent.window.console.warn('low', 1);
  agent.window._meltatiaConsoleEnabled = false;
  agent.window.console.log('hidden');
  assert.deepStrictEqual(agent.posted.slice(1), [{ type: 'meltatia.webview.consoleMessageLogged', level: 'warn', message: 'low 1' }]);
  const frame = startAgent({});
  frame.window.console.log('in a sub-frame');
  assert.deepStrictEqual(frame.posted, ['meltatia.webview.gecko.browserAgentReady']);
});

test('dispatches pointer input at the element under the point', () => {
  const agent = startAgent();
  const pointer = agent.window._meltatiaInternal.pointerInputManager;
  pointer.click(10, 10);
  pointer.pointerUp(90, 10, 0, 2);
  pointer.pointerDown(10, 10, 1, 1);
  assert.deepStrictEqual(agent.events, [
    'mousedown@button:0:1', 'mouseup@button:0:1', 'click@button:0:1',
    'mouseup@body:0:2', 'click@body:0:2', 'dblclick@body:0:2',
    'mousedown@button:2:1'
  ]);
});
