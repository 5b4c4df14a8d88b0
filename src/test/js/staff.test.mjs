// Staff and support pages: admin.html (staff panel), report.html, ticket.html. They receive
// X.load("<json>") and send "@<page>|<cmd>"; after a write the admin page re-sends its view command.
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import { launch, open, sent, ready, lit, button, transparent, close } from './page.mjs';

const U1 = '11111111-2222-3333-4444-555555555555';
const adm = (tab, o) => ({ kind: 'admin', tab, page: 0, perm: 'FOUNDER', permLabel: 'Fondateur', self: 'Boss', canVanish: true, q: '', suggestions: [], ...o });
let br, a;
before(async () => {
  br = await launch();
  a = await open(br, 'telsavel-menu/html/admin.html', 'ADMIN', 1600, 900);
});
after(async () => { await close(a); await br.close(); });

const A = s => '@admin|' + s;
// Loads a payload; `view` is the view command the page re-sends after a write.
let view;
const load = (d, v) => { if (v) view = A(v); return a.evaluate(`window.ADMIN&&ADMIN.load(${lit(d)})`); };
const scope = title => title ? a.locator('section', { has: a.locator('h3', { hasText: title }) }) : a.locator('body');
const noise = /\|(focus|ADMIN\|search)\|/;
// The requests sent once n of them (focus and search requests left out) came in.
async function got(n = 0) {
  if (n) await a.waitForFunction(([n, re]) => window.__q.filter(r => !new RegExp(re).test(r)).length >= n, [n, noise.source]);
  return (await sent(a)).filter(r => !noise.test(r));
}
// Clicks a button (in the section titled `title`); danger buttons ask "Confirmer ?" first.
async function press(name, n = 0, title, confirm = false) {
  await got();
  await scope(title).getByRole('button', { name, exact: true }).first().click();
  if (confirm) {
    assert.deepEqual(await got(), []);
    await scope(title).getByRole('button', { name: 'Confirmer ?', exact: true }).click();
  }
  return got(n);
}
// A write: the action, then the refresh of the current view.
const write = async (name, action, title, confirm) => assert.deepEqual(await press(name, 2, title, confirm), [A(action), view]);
const fill = (sel, v, title) => scope(title).locator(sel).first().fill(v);
const pick = (sel, v, title) => scope(title).locator(sel).first().selectOption(v);
// A player section (ADMIN|player|<uuid>|<sub>|0).
const player = (sub, det) =>
  load({ ...adm('players'), q: U1, playerSub: sub, detail: { uuid: U1, name: 'Steve', online: true, ...det } }, `ADMIN|player|${U1}|${sub}|0`);
const tabs = () => a.locator('nav button').count();

test('admin: ready, overview, header buttons', async () => {
  await ready(a, A('ready'));
  await transparent(a);
  await load(adm('overview', { onlinePlayers: [{ name: 'Steve', uuid: U1 }], pendingRows: [{ playerName: 'Steve', label: 'Kit', uuid: U1 }] }), 'ADM_TAB|overview|0|');
  assert.equal(await tabs(), 14);
  assert.deepEqual(await press('Joueurs'), [A('ADM_TAB|players|0|')]);
  await a.click('tr[data-c] >> text=Steve');
  assert.deepEqual(await sent(a), [A(`ADMIN|player|${U1}|overview|0`)]);
  await write('Vider sa file', 'ADM_PENDING_CLEAR|' + U1, null, true);
  await write('Camouflage : non', 'ADM_CMOD');
  assert.deepEqual(await press('Accueil'), [A('refresh')]);
  assert.deepEqual(await press('Fermer'), [A('close')]);
});

test('admin: players tab (focus, search, suggestion, pager, wheel)', async () => {
  const rows = Array.from({ length: 40 }, (_, i) => ({ uuid: 'u' + i, name: 'P' + i }));
  await load(adm('players', { q: 'Steve', suggestions: ['Steve', 'Steven'], rows, total: 60, page: 1, pages: 3 }));
  await a.evaluate('window.ADMIN&&ADMIN.wheel(800, 600, 3)');
  assert.ok(await a.evaluate(() => document.getElementById('main').scrollTop) > 0);
  await sent(a);
  await a.focus('input[name=q]');
  assert.deepEqual(await sent(a, 1), [A('focus|1')]);
  await a.keyboard.press('Escape');
  assert.deepEqual(await sent(a, 1), [A('focus|0')]);
  await fill('input[name=q]', 'Ste');
  await a.press('input[name=q]', 'Enter');
  assert.deepEqual(await got(), [A('ADM_TAB|players|0|Ste')]);
  await a.click('.chip >> text=Steven');
  assert.deepEqual(await got(), [A('ADMIN|player|Steven|overview|0')]);
  assert.deepEqual(await press('Suivant »'), [A('ADM_TAB|players|2|Steve')]);
});

test('admin: player profile (freeze, sanctions, notes, economy)', async () => {
  await player('overview', { notes: [{ id: 'n1', text: 'Surveiller' }], guild: { id: 7, name: 'Les Dracos' } });
  await write('Geler', 'ADM_FREEZE|' + U1);
  assert.deepEqual(await press('Avertir', 0, 'Modération'), []); // reason required
  await fill('input[name=reason]', 'spam | flood', 'Modération');
  await write('Avertir', `ADM_WARN|${U1}|spam | flood`, 'Modération');
  await pick('select[name=dur]', '86400000', 'Modération');
  await write('Rendre muet', `ADM_MUTE|${U1}|86400000|spam | flood`, 'Modération');
  await scope('Notes staff').locator('input[name=imp]').check();
  await fill('input[name=text]', 'Multi-compte probable', 'Notes staff');
  await write('Ajouter', `ADM_NOTE_ADD|${U1}|1|Multi-compte probable`, 'Notes staff');
  await write('Supprimer', `ADM_NOTE_DEL|${U1}|n1`, 'Notes staff', true);
  await pick('select[name=m]', 'sub', 'Économie');
  await fill('input[name=n]', '50', 'Économie');
  await write('Coins', `ADM_COINS|${U1}|sub|50`, 'Économie');
  assert.deepEqual(await press('Ouvrir la guilde', 0, 'Guilde'), [A('ADMIN|guild|7|overview')]);
  assert.deepEqual(await press('Inventaire'), [A(`ADMIN|player|${U1}|inv|0`)]);
});

test('admin: player Pokémon, give and game sections', async () => {
  await player('poke', { pokemon: { party: [{ uuid: 'pk1', label: 'Pikachu' }], pc: [{ uuid: 'pk2', label: 'Eevee', store: 'pc' }] } });
  await write('Soigner l’équipe', 'ADM_POKE_HEAL|' + U1);
  await write('Retirer', `ADM_POKE_REMOVE|${U1}|pc|pk2`, 'PC', true);
  await player('give', { offers: [{ id: 'vip30', label: 'VIP 30 jours' }] });
  await write('Livrer l’offre', `ADM_OFFER|${U1}|vip30`);
  await fill('input[name=item]', 'dia');
  await a.waitForFunction(() => window.__q.includes('@admin|ADMIN|search|items|dia'));
  await load({ kind: 'admin_search', searchKind: 'items', q: 'dia', results: [{ id: 'minecraft:diamond_block', label: 'Bloc de diamant' }] });
  await a.click('.chip >> text=Bloc de diamant');
  assert.equal(await a.inputValue('input[name=item]'), 'minecraft:diamond_block');
  await fill('input[name=cnt]', '3');
  await write('Donner l’objet', `ADM_GIVE_ITEM|${U1}|minecraft:diamond_block|3`);
  await player('game', { game: { quests: { daily: [{ id: 'd_catch', label: 'Capturer' }] } } });
  await write('Valider', `ADM_QUEST_DONE|${U1}|d_catch`);
  await pick('select[name=mode]', 'double');
  await fill('input[name=elo]', '1500');
  await write('Définir l’elo', `ADM_ELO|${U1}|double|1500`);
});

test('admin: tickets, sanctions and staff tabs', async () => {
  await load(adm('tickets', { q: 'TABC123', rows: [{ id: 'TABC123', subject: 'Bug coffre' }],
    detail: { id: 'TABC123', uuid: U1, status: 'open', messages: [{ from: 'Steve', text: 'Mon coffre a disparu' }] } }), 'ADM_TAB|tickets|0|TABC123');
  await fill('textarea[name=text]', 'Réglé.\nBon jeu | ciao');
  await write('Répondre', 'ADM_TICKET_REPLY|TABC123|Réglé.\nBon jeu | ciao');
  await write('Fermer le ticket', 'ADM_TICKET_CLOSE|TABC123', null, true);
  await load(adm('sanctions', { rows: [{ uuid: U1, name: 'Steve', banned: true }] }), 'ADM_TAB|sanctions|0|');
  await fill('input[name=target]', 'Ste');
  await a.waitForFunction(() => window.__q.includes('@admin|ADMIN|search|players|Ste'));
  await load({ kind: 'admin_search', searchKind: 'players', q: 'Ste', results: [{ id: 'Steve', label: 'Steve' }] });
  await a.click('.sr .chip >> text=Steve');
  await fill('input[name=reason]', 'triche');
  await write('Avertir', 'ADM_WARN|Steve|triche');
  await write('Débannir', 'ADM_UNBAN|' + U1, 'Joueurs sanctionnés');
  await load(adm('staff', { staffEdit: true, modos: [{ uuid: U1, name: 'Steve' }] }), 'ADM_TAB|staff|0|');
  await pick('select[name=role]', 'guides');
  await fill('input[name=target]', 'Alex');
  await write('Ajouter au staff', 'ADM_STAFF_ADD|guides|Alex');
  await write('Retirer', 'ADM_STAFF_DEL|modos|' + U1, 'Modérateurs', true);
});

test('admin: guild section (members, disband, claims)', async () => {
  const G = { id: 7, name: 'Les Dracos', desc: 'Guilde test', motd: 'Salut', members: [{ name: 'Steve', uuid: U1, rank: 'Membre', rankLevel: 1 }] };
  const gv = (sub, o) => ({ kind: 'admin', tab: 'guilds', page: 0, perm: 'MODO', permLabel: 'Modérateur', self: 'Modo', q: '7', guildSub: sub, detail: { ...G, ...o } });
  await load(gv('overview'), 'ADMIN|guild|7|overview');
  assert.equal(await tabs(), 5);
  await write('Promouvoir', 'ADM_GUILD_PROMOTE|7|' + U1);
  await pick('tr:has-text("Steve") select[name=r]', '3');
  await write('Rang', `ADM_GUILD_RANK|7|${U1}|3`);
  await write('Dissoudre la guilde', 'ADM_GUILD_DISBAND|7', null, true);
  await load(gv('claims', { claimsList: [{ w: 'world1', d: 'minecraft:overworld', x: 3, z: -4 }] }), 'ADMIN|guild|7|claims');
  await write('Retirer', 'ADM_GUILD_UNCLAIM|7|world1|minecraft:overworld|3|-4', null, true);
});

test('admin: founder tools (economy, stats, events, ops, tf)', async () => {
  await load(adm('economy', { offers: [{ id: 'vip30', label: 'VIP 30 jours' }] }), 'ADM_TAB|economy|0|');
  await fill('tr:has-text("vip30") input[name=p]', '650');
  await write('Changer le prix', 'ADM_SHOP_PRICE|vip30|650');
  await load(adm('stats', { months: [{ id: 'd7', label: '7 jours' }, { id: '2025-01', label: 'janvier 2025' }], month: 'd7', channels: [{ id: 'site', label: 'Site' }] }));
  await pick('select[name=mo]', '2025-01');
  await pick('select[name=ch]', 'site');
  assert.deepEqual(await press('Afficher'), [A('ADM_TAB|stats|0|month=2025-01&channel=site&cat=all')]);
  await load(adm('events', { knownDims: ['minecraft:overworld'], mePos: { x: 12.3, y: 70, z: -8.5 } }), 'ADM_TAB|events|0|');
  await fill('input[name=name]', 'Fête', 'Lancer un événement');
  await fill('input[name=desc]', 'XP | coins', 'Lancer un événement');
  await write('Lancer', 'ADM_EVENT_START|Fête|2|1|1|24|XP | coins', 'Lancer un événement');
  const [boss, v1] = await press('Boss à la position', 2);
  assert.equal(v1, view);
  assert.deepEqual(JSON.parse(boss.slice(A('ADM_BOSS_AT|').length)), { bossCmd: '', dim: 'minecraft:overworld', hasPos: true, x: 12.3, y: 70, z: -8.5 });
  await load(adm('ops', { kickMsg: 'Maintenance en cours', calendar: [] }), 'ADM_TAB|ops|0|');
  assert.deepEqual(await press('Planifier', 0, 'Calendrier'), []); // name required
  await fill('input[name=name]', 'Boost week-end', 'Calendrier');
  await fill('input[name=at]', '2030-05-04T18:30', 'Calendrier');
  await pick('select[name=type]', 'both', 'Calendrier');
  const [cal, v2] = await press('Planifier', 2, 'Calendrier');
  assert.equal(v2, view);
  assert.deepEqual(JSON.parse(cal.slice(A('ADM_CAL_ADD|').length)), { type: 'both', name: 'Boost week-end', desc: '', at: new Date(2030, 4, 4, 18, 30).getTime(),
    durationHours: 24, passXpMult: 2, questMult: 1, coinsMult: 1, world: 'any', message: '', bossCmd: '', dim: 'minecraft:overworld', hasPos: false });
  await write('Activer la maintenance', 'ADM_MAINT|on|Maintenance en cours', null, true);
  await load(adm('tf', { tf: { detail: { uid: 'UID1', state: 'INVALID' }, items: [{ uid: 'UID2', state: 'ACTIVE' }] } }), 'ADM_TAB|tf|0|');
  await pick('select[name=st]', 'ACTIVE');
  await fill('input[name=r]', 'faux positif');
  await write('Changer l’état', 'ADM_TF_STATE|UID1|ACTIVE|faux positif', null, true);
  await a.click('tr[data-c]:has-text("UID2")');
  assert.deepEqual(await got(), [A('ADM_TAB|tf|0|uid:UID2')]);
});

test('admin: denial, old report shape, oversize error', async () => {
  await load({ kind: 'admin', err: 'Accès refusé. Le menu staff est réservé aux modérateurs et fondateurs.' });
  assert.equal(await tabs(), 0);
  assert.match(await a.textContent('body'), /Accès refusé/);
  await load({ kind: 'admin', tab: 'report', reports: [] });
  assert.equal(await tabs(), 5);
  assert.match(await a.textContent('body'), /Aucun signalement/);
  await load({ kind: 'admin', err: 'Données trop volumineuses.', tab: 'players', page: 0, q: '', rows: [], suggestions: [] });
  assert.match(await a.textContent('body'), /Données trop volumineuses/);
});

test('report.html', async () => {
  const p = await open(br, 'telsavel-menu/html/report.html', 'ADMIN');
  await ready(p, '@report|ready');
  await transparent(p);
  await p.evaluate(`window.ADMIN&&ADMIN.load(${lit({ kind: 'admin', tab: 'report', reports: [] })})`);
  await p.evaluate(`window.ADMIN&&ADMIN.load(${lit({ kind: 'reportform' })})`);
  await button(p, 'Envoyer').click();
  assert.deepEqual(await sent(p), []); // subject required
  await button(p, 'Cheat').click();
  await p.fill('#t', '  court  ');
  await button(p, 'Envoyer').click();
  assert.deepEqual(await sent(p), []); // 8 characters at least
  await p.fill('#t', 'Il vole\ndans | les coffres');
  await button(p, 'Envoyer').click();
  assert.deepEqual(await sent(p), ['@report|submit|cheat|Il vole dans | les coffres']);
  await p.evaluate(`window.ADMIN&&ADMIN.load(${lit({ kind: 'reportform' })})`);
  assert.equal(await p.inputValue('#t'), '');
  await button(p, 'Annuler').click();
  assert.deepEqual(await sent(p), ['@report|close']);
  await close(p);
});

test('ticket.html', async () => {
  const p = await open(br, 'telsavel-menu/html/ticket.html', 'TICKET');
  await ready(p, '@ticket|ready');
  await transparent(p);
  const tickets = [{ id: 'TABC123', subject: 'Bug coffre', category: 'bug', status: 'staff_replied', messages: [{ from: 'Steve', text: 'Mon coffre a disparu' }, { from: 'Boss', staff: true, text: 'On regarde.' }] },
    { id: 'TOLD999', subject: 'Ancien', category: 'autre', status: 'closed', messages: [{ from: 'Steve', text: 'Vieux' }] }];
  await p.evaluate(`window.TICKET&&TICKET.load(${lit({ kind: 'ticketform', tickets })})`);
  assert.equal(await p.locator('.t').count(), 2);
  await p.click('.t >> text=Bug coffre');
  await p.fill('#ms', 'Merci | à plus');
  await button(p, 'Envoyer').click();
  assert.deepEqual(await sent(p), ['@ticket|reply|TABC123|Merci | à plus']);
  await button(p, 'Fermer le ticket').click();
  assert.deepEqual(await sent(p), ['@ticket|closeTicket|TABC123']);
  await button(p, 'Actualiser').click();
  assert.deepEqual(await sent(p), ['@ticket|list']);
  await button(p, '← Mes tickets').click();
  await p.click('.t >> text=Ancien');
  assert.equal(await p.locator('#ms').count(), 0); // closed: no reply box
  await button(p, 'Nouveau ticket').click();
  await p.fill('#sj', 'Achat | non reçu');
  await p.selectOption('#ct', 'boutique');
  await p.fill('#ms', 'J’ai payé\nmais rien | reçu');
  await button(p, 'Envoyer le ticket').click();
  assert.deepEqual(await sent(p), ['@ticket|open|Achat / non reçu|boutique|J’ai payé\nmais rien | reçu']);
  await button(p, 'Fermer').click();
  assert.deepEqual(await sent(p), ['@ticket|close']);
  await close(p);
});
