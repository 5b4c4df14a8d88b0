// The ten small pages: pause, options, front, tuto, starter, leginfo, legtimer, hud, party, notify.
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import { launch, open, sent, ready, lit, button, transparent, close } from './page.mjs';

let br;
before(async () => { br = await launch(); });
after(() => br?.close());

const press = async (p, name) => { await button(p, name).click(); return sent(p); };
const text = (p, sel) => p.textContent(sel);

test('pause.html', async () => {
  const p = await open(br, 'telsavel-menu/html/pause.html', 'AMPAUSE');
  await ready(p, '@pause|ready');
  await transparent(p);
  const state = { name: 'Alice', hudHidden: false, iris: true, lang: 'fr_fr', mods: ['Cobblemon 1.6.1'] };
  await p.evaluate(`window.AMPAUSE&&AMPAUSE.update(${lit(state)})`);
  assert.match(await text(p, '#hello'), /Alice/);
  assert.ok(await p.isVisible('#shadersBtn'));
  assert.deepEqual(await press(p, 'Reprendre la partie'), ['@pause|resume']);
  assert.deepEqual(await press(p, 'Masquer le HUD'), ['@pause|hud']);
  assert.deepEqual(await press(p, 'Mods'), ['@pause|mods']);
  assert.match(await text(p, '#modList'), /Cobblemon 1\.6\.1/);
  await p.evaluate(`window.AMPAUSE&&AMPAUSE.update(${lit({ ...state, hudHidden: true, iris: false })})`);
  await p.evaluate(`window.AMPAUSE&&AMPAUSE.toast(${lit('HUD masqué')})`);
  assert.equal(await text(p, '#hudBtn'), 'Afficher le HUD');
  assert.equal(await text(p, '#toast'), 'HUD masqué');
  assert.ok(!await p.isVisible('#shadersBtn'));
  await p.evaluate('window.AMPAUSE&&AMPAUSE.showAide&&AMPAUSE.showAide()');
  assert.ok(await p.isVisible('#aide'));
  await close(p);
});

test('options.html', async () => {
  const p = await open(br, 'telsavel-menu/html/options.html', 'AMOPTS');
  await ready(p, '@opts|ready');
  await transparent(p);
  const state = { fov: 70, iris: true, voice: 'idle', voiceMode: 'VOICE', voiceOk: true, lang: 'fr_fr' };
  await p.evaluate(`window.AMOPTS&&AMOPTS.update(${lit(state)})`);
  assert.deepEqual(await press(p, 'Graphismes'), ['@opts|video']);
  assert.deepEqual(await press(p, 'Couper le micro'), ['@opts|voice-mute']);
  await p.$eval('#fov', e => { e.value = 95; e.dispatchEvent(new Event('input', { bubbles: true })); e.dispatchEvent(new Event('change', { bubbles: true })); });
  assert.deepEqual(await sent(p), ['@opts|fov|95']);
  await p.evaluate(`window.AMOPTS&&AMOPTS.update(${lit({ ...state, fov: 90, iris: false, voice: 'off', voiceMode: 'none', voiceOk: false })})`);
  assert.equal(await p.$eval('#fov', e => e.value), '90');
  assert.ok(!await p.isVisible('#vctl') && !await p.isVisible('#shadersBtn'));
  await close(p);
});

test('front.html', async () => {
  const p = await open(br, 'telsavel-menu/html/front.html', 'AMFRONT');
  await ready(p, '@front|ready');
  await p.evaluate(`window.AMFRONT&&AMFRONT.update(${lit({ view: 'title', lang: 'fr_fr', pack: '1.5.304' })})`);
  assert.equal(await text(p, '#pack'), 'Pack 1.5.304');
  assert.deepEqual(await press(p, 'Jouer'), ['@front|multi']);
  await p.evaluate(`window.AMFRONT&&AMFRONT.update(${lit({ view: 'multi', lang: 'fr_fr', pack: '1.5.304' })})`);
  assert.deepEqual(await press(p, 'Rejoindre le serveur'), ['@front|join']);
  await p.evaluate("window.AMFRONT&&AMFRONT.show('loading')");
  await p.evaluate("window.AMFRONT&&AMFRONT.setPhase&&AMFRONT.setPhase('terrain', 65, 'Téléchargement du terrain…')");
  assert.ok(await p.isVisible('#v-loading'));
  assert.equal(await text(p, '#ltext'), 'Téléchargement du terrain…');
  assert.equal(await p.$eval('#fill', e => e.style.width), '65%');
  await p.evaluate("window.AMFRONT&&AMFRONT.showDisconnect&&AMFRONT.showDisconnect('Tu as été expulsé : it\\'s\\nmaintenance')");
  assert.equal(await text(p, '#reason'), "Tu as été expulsé : it's\nmaintenance");
  assert.deepEqual(await press(p, 'Se reconnecter'), ['@front|reconnect']);
  await close(p);
});

test('tuto.html', async () => {
  const p = await open(br, 'telsavel-menu/html/tuto.html', 'AMTUTO');
  await ready(p, '@tuto|ready');
  await transparent(p);
  await p.evaluate(`window.AMTUTO&&AMTUTO.load(${lit({ kind: 'tuto', lang: 'fr', auto: true, step: 0 })})`);
  assert.match(await text(p, '#kicker'), /Première/);
  assert.deepEqual(await press(p, 'Passer le tutoriel'), ['@tuto|skip']);
  await p.evaluate(`window.AMTUTO&&AMTUTO.load(${lit({ kind: 'tuto', lang: 'fr', auto: false, step: 0 })})`);
  while (await p.isVisible('#next')) await button(p, 'Suivant').click();
  assert.deepEqual(await press(p, 'Ouvrir le menu'), ['@tuto|open_menu']);
  await close(p);
});

test('starter.html', async () => {
  const p = await open(br, 'telsavel-menu/html/starter.html', 'AMSTARTER');
  await ready(p, '@starter|ready');
  await transparent(p);
  const list = [{ id: 'bulbasaur', fr: 'Bulbizarre', en: 'Bulbasaur', type: 'grass', gen: 1 },
    { id: 'charmander', fr: 'Salamèche', en: 'Charmander', type: 'fire', gen: 1 }];
  await p.evaluate(`window.AMSTARTER&&AMSTARTER.load(${lit({ kind: 'starterpick', lang: 'fr', list })})`);
  assert.equal(await p.locator('.card').count(), 2);
  await p.locator('.card', { hasText: 'Salamèche' }).click();
  assert.deepEqual(await press(p, 'Choisir Salamèche'), ['@starter|pick:charmander']);
  await p.evaluate(`window.AMSTARTER&&AMSTARTER.load(${lit({ kind: 'starterpick', lang: 'en', list })})`);
  assert.match(await text(p, '#list'), /Charmander/);
  assert.deepEqual(await press(p, 'Plus tard'), ['@starter|later']);
  await close(p);
});

test('leginfo.html', async () => {
  const p = await open(br, 'telsavel-menu/html/leginfo.html', 'AMLEG');
  await ready(p, '@leginfo|ready');
  await transparent(p);
  await p.evaluate(`window.AMLEG&&AMLEG.update(${lit({ kind: 'leginfo', list: [] })})`);
  assert.match(await text(p, '#list'), /Aucun/);
  const list = [{ id: 'kyogre', name: 'Kyogre', pct: 60, weight: 20 }, { id: 'lugia', name: 'Lugia', pct: 40, weight: 15 }];
  await p.evaluate(`window.AMLEG&&AMLEG.update(${lit({ kind: 'leginfo', cat: 'ocean', catLabel: 'Océan / Côte', biome: 'minecraft:beach', lang: 'fr', list })})`);
  assert.equal(await p.locator('.row').count(), 2);
  assert.equal(await text(p, '#cat'), 'Océan / Côte');
  assert.deepEqual(await press(p, 'Fermer'), ['@leginfo|close']);
  await close(p);
});

test('legtimer.html', async () => {
  const p = await open(br, 'telsavel-menu/html/legtimer.html', 'AMLEGTIMER', 92, 32);
  await transparent(p);
  await p.evaluate(`window.AMLEGTIMER&&AMLEGTIMER.update(${lit({ leftMs: 754321, lang: 'fr' })})`);
  assert.equal(await text(p, '#time'), '12:34');
  assert.ok(await p.$eval('#box', b => b.scrollWidth <= b.clientWidth + 1 && b.scrollHeight <= b.clientHeight + 1), 'fits 92x32');
  await p.evaluate(`window.AMLEGTIMER&&AMLEGTIMER.update(${lit({ leftMs: 0, lang: 'fr' })})`);
  assert.equal(await text(p, '#time'), 'Bientôt');
  assert.deepEqual(await sent(p), []);
  await close(p);
});

test('hud.html', async () => {
  const p = await open(br, 'telsavel-menu/html/hud.html', 'AMHUD', 1920, 62);
  await transparent(p);
  const state = { srv: 'spawn', pd: 1250000, co: 340, afk: 12, sk: 3, lang: 'fr_fr', voice: 'talking', voiceMode: 'VOICE', voiceOk: true, voiceTalking: true };
  await p.evaluate(`window.AMHUD&&AMHUD.update(${lit(state)})`);
  assert.equal(await text(p, '#srv'), 'spawn');
  assert.equal(await text(p, '#co'), '340');
  assert.ok(await p.isVisible('#voice'));
  await p.evaluate(`window.AMHUD&&AMHUD.update(${lit({ ...state, voice: 'off', voiceMode: 'none', voiceOk: false, voiceTalking: false })})`);
  assert.ok(!await p.isVisible('#voice'));
  assert.deepEqual(await sent(p), []);
  await close(p);
});

test('party.html', async () => {
  const p = await open(br, 'telsavel-menu/html/party.html', 'AMPARTY', 360, 720);
  await transparent(p);
  const slots = [{ species: 'cobblemon:charmander', name: 'Salamèche', level: 5, hp: 20, maxHp: 20 },
    { species: 'pikachu', level: 12, hp: 5, maxHp: 30, shiny: true }, { name: 'Gobou', level: 7, hp: 0, maxHp: 25 }, null, null, null];
  await p.evaluate(`window.AMPARTY&&AMPARTY.update(${lit({ lang: 'fr_fr', sel: 1, hide: false, slots })})`);
  assert.match(await p.locator('.slot.sel').textContent(), /Pikachu/);
  assert.equal(await p.locator('.slot.ko').count(), 1);
  assert.equal(await p.locator('.slot.empty').count(), 3);
  await p.evaluate(`window.AMPARTY&&AMPARTY.update(${lit({ lang: 'fr_fr', sel: 0, hide: true, slots })})`);
  assert.ok(!await p.isVisible('#party'));
  assert.deepEqual(await sent(p), []);
  await close(p);
});

test('notify.html', async () => {
  const p = await open(br, 'telsavel-notify/html/notify.html', 'AMNOTIFY', 192, 460);
  await transparent(p);
  const toasts = [{ kind: 'SUCCESS', title: 'Starter', body: 'Salamèche rejoint ton équipe !', leftMs: 300 },
    { kind: 'INFO', title: 'Kit', body: 'Kit starter reçu.', leftMs: 8000 }];
  await p.evaluate(`window.AMNOTIFY&&AMNOTIFY.update(${lit({ toasts })})`);
  assert.equal(await p.locator('.t').count(), 2);
  // 110 GUI units per toast, 6 between: two toasts fill the 460 px view at 220 px each
  assert.ok(Math.abs(await p.locator('.t').first().evaluate(e => e.getBoundingClientRect().height) - 220) < 1.5);
  await p.waitForFunction(() => document.querySelectorAll('.t').length === 1); // its own countdown
  await p.evaluate(`window.AMNOTIFY&&AMNOTIFY.update(${lit({ toasts: [] })})`);
  assert.equal(await p.locator('.t').count(), 0);
  assert.deepEqual(await sent(p), []);
  await close(p);
});
