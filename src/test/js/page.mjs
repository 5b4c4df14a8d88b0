// Shared set-up of the page tests: headless Chromium loads the pages from src/main/resources, with a
// stand-in window.cefQuery that records each request the page sends to the Java side.
import { chromium } from 'playwright-core';
import assert from 'node:assert/strict';

const ASSETS = new URL('../../main/resources/assets/', import.meta.url);

// launch() runs the browser on a new, empty temporary user-data dir and removes it on close.
export const launch = () => chromium.launch({
  executablePath: '/usr/bin/chromium',
  args: ['--headless', '--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run',
    '--disable-background-networking', '--disable-component-update', '--disable-sync'],
});

// Opens assets/<file>; `global` is the object the Java calls (window.X&&X.f(arg)).
export async function open(browser, file, global, width = 1280, height = 720) {
  const page = await browser.newPage({ viewport: { width, height } });
  page.setDefaultTimeout(5000);
  page.errors = [];
  page.on('pageerror', e => page.errors.push(e.message));
  page.on('request', r => { if (!/^(file|data):/.test(r.url())) page.errors.push('request ' + r.url()); });
  await page.addInitScript(g => {
    window.__q = [];
    window.cefQuery = o => {
      if (/ready$/.test(o.request)) window.__global = typeof window[g];
      window.__q.push(o.request);
      if (o.onSuccess) o.onSuccess('');
      return 1;
    };
  }, global);
  await page.goto(new URL(file, ASSETS).href);
  return page;
}

// The requests sent since the last call, once there are at least n (some pages send after a timer).
export async function sent(page, n = 0) {
  if (n) await page.waitForFunction(n => window.__q.length >= n, n);
  return page.evaluate(() => window.__q.splice(0));
}

// The ready handshake: exactly one request, sent once the page's global exists.
export async function ready(page, request) {
  assert.deepEqual(await sent(page, 1), [request]);
  assert.equal(await page.evaluate(() => window.__global), 'object');
}

// The argument as the Java writes it: a JSON string literal holding the JSON text.
export const lit = o => JSON.stringify(typeof o === 'string' ? o : JSON.stringify(o));

export const button = (page, name, nth = 0) => page.getByRole('button', { name, exact: true }).nth(nth);

export async function transparent(page) {
  const bg = await page.evaluate(() => [document.documentElement, document.body].map(e => getComputedStyle(e).backgroundColor));
  assert.deepEqual(bg, ['rgba(0, 0, 0, 0)', 'rgba(0, 0, 0, 0)']);
}

export async function close(page) {
  assert.deepEqual(page.errors, []);
  await page.close();
}
