// menu.html, the J menu: the Java pushes AM.update(<object>); the page sends the MenuAction strings.
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import { launch, open, sent, ready, close } from './page.mjs';

const U = '11111111-2222-3333-4444-555555555555';
const st = (sec, tab, o) => ({ sec, tab, world: 'ressource1', name: 'Alice', uuid: U, extra: '', lang: 'fr_fr', ...o });
let br, p;
before(async () => {
  br = await launch();
  p = await open(br, 'telsavel-menu/html/menu.html', 'AM');
});
after(async () => { await close(p); await br.close(); });

const show = s => p.evaluate(`window.AM&&AM.update(${JSON.stringify(s)})`);
const all = (name, scope = '#body') => p.locator(scope).getByRole('button', { name, exact: true });
const btn = (name, nth = 0, scope) => all(name, scope).nth(nth);
const actions = async () => (await sent(p)).filter(r => !/^@(focus|skinbox)\|/.test(r));
const press = async (name, nth, scope) => { await btn(name, nth, scope).click(); return actions(); };
// buttons asking "Confirmer ?" send only on the second click
async function confirm(name, nth) {
  await btn(name, nth).click();
  assert.deepEqual(await actions(), []);
  return press('Confirmer ?');
}
const fill = async (m, v) => p.fill(`[data-m="${m}"]`, v);

test('menu: ready, navigation, hide, error, close', async () => {
  await ready(p, '@ready');
  await show(st(0, 0, { level: 12 }));
  assert.equal(await p.textContent('#title'), 'Dresseur');
  assert.match((await sent(p)).join(), /^@skinbox\|0\.\d{4}\|0\.\d{4}\|0\.\d{4}\|0\.\d{4}$/);
  assert.deepEqual(await press('Monde', 0, '#rail'), ['OPEN|1|0']);
  assert.deepEqual(await press('Talents', 0, '#tabs'), ['TAB|0|1']);
  await show(st(1, 0));
  assert.deepEqual(await sent(p), ['@skinbox|0|0|0|0']);
  await p.evaluate('window.AM&&AM.hide()');
  await show(st(42, 0)); // first push after hide: ready again; an unknown section shows section 0
  assert.equal((await sent(p))[0], '@ready');
  assert.equal(await p.textContent('#title'), 'Dresseur');
  await show(st(0, 0));
  assert.deepEqual(await actions(), []);
  await show({ kind: 'err', err: 'Données trop volumineuses.', lang: 'fr_fr' });
  assert.equal(await p.textContent('#msg'), 'Données trop volumineuses.');
  assert.deepEqual(await press('✕ Fermer', 0, 'header'), ['@close']);
});

test('menu: Dresseur (talents, ranks, kits, tags)', async () => {
  const tr = (tab, o) => st(0, tab, { level: 12, skill: 2, reach: 1, speed: 5, ...o });
  await show(tr(1));
  assert.deepEqual(await press('Améliorer (1 point)'), ['SKILL|portee']);
  assert.ok(await btn('Maximum').isDisabled());
  await show(tr(2, { softRanks: [{ id: 'r1', name: 'Novice', owned: true, current: true }, { id: 'r2', name: 'Adepte', price: 15000, canBuy: true }] }));
  assert.deepEqual(await confirm('Acheter'), ['RANK_BUY|r2']);
  await show(tr(3, { kits: [{ id: 'starter', label: 'Kit débutant', ready: false }, { id: 'daily', label: 'Kit quotidien', ready: true }] }));
  assert.ok(await btn('Récupérer').isDisabled());
  assert.deepEqual(await press('Récupérer', 1), ['KIT|daily']);
  await show(tr(4, { tag: 'Pêcheur', tags: ['Pêcheur', 'Explorateur'] }));
  assert.deepEqual(await press('Explorateur'), ['TAG|Explorateur']);
  assert.deepEqual(await press('Retirer'), ['TAG|']);
});

test('menu: Monde (servers, dimensions, zones)', async () => {
  const srv = (id, label) => ({ id, label, players: 1, max: 80 });
  await show(st(1, 0, { servers: [srv('spawn', 'Spawn'), srv('ressource1', 'Ressource 1')], current: 'ressource1',
    dims: [{ id: 'overworld', label: 'Classique' }, { id: 'nether', label: 'Nether' }] }));
  assert.ok(await btn('Tu y es').isDisabled());
  assert.deepEqual(await press('Rejoindre'), ['GOTO|spawn']);
  assert.deepEqual(await press('Y aller', 1), ['DIM|nether']);
  await show(st(1, 1, { zones: [{ id: 'centre', label: 'Centre Pokémon' }, { id: 'safari', label: 'Safari' }] }));
  assert.deepEqual(await press('Y aller', 1), ['ZONE|safari']);
});

test('menu: Quêtes (claim, page-side tabs)', async () => {
  const q = (id, label, target, prog) => ({ id, label, target, prog, claimed: false });
  const quests = { daily: [q('d_capture', 'Capturer 5 Pokémon', 5, 5), q('d_fish', 'Pêcher 3 Pokémon', 3, 1)],
    collect: [q('col_ball', 'Obtenir 50 Poké Balls', 50, 50)], dailyReset: 3700 };
  await show(st(2, 0, { quests }));
  assert.deepEqual(await press('Réclamer'), ['QCLAIM|d_capture']);
  assert.deepEqual(await press('Collections', 0, '#tabs'), ['TAB|2|4']);
  assert.deepEqual(await press('Réclamer'), ['QCLAIM|col_ball']);
  await show(st(2, 0, { quests })); // the refresh after a claim keeps the list shown
  assert.equal(await p.getByText('Obtenir 50 Poké Balls').count(), 1);
});

test('menu: Guilde (modes, create, invite, leave)', async () => {
  await show(st(3, 0, { hasGuild: false }));
  assert.deepEqual(await press('Créer une guilde'), ['GUILD_CMD|create']);
  await show(st(3, 0, { extra: 'create', gMode: 'create' }));
  await fill('gname', 'ab');
  assert.deepEqual(await press('Créer'), []);
  assert.match(await p.textContent('#msg'), /3 à 20/);
  await fill('gname', '  Les Aventuriers ');
  assert.deepEqual(await press('Créer'), ['GUILD_CREATE|Les Aventuriers']);
  await show(st(3, 0, { extra: 'invite', gMode: 'invite', online: ['Bob', 'Carol'] }));
  assert.deepEqual(await press('Carol'), []);
  assert.deepEqual(await press("Envoyer l'invitation"), ['GUILD_INVITE|Carol']);
  await show(st(3, 0, { hasGuild: true, gname: 'Les Aventuriers', members: [{ name: 'Alice', rank: 'Chef' }] }));
  assert.deepEqual(await confirm('Quitter la guilde'), ['GUILD_CMD|leave']);
});

test('menu: Warps (like, own delete, filter, create, focus)', async () => {
  const w = (id, name, owner) => ({ id, name, owner, ownerName: 'x', cat: 'boutique', server: 'spawn' });
  await show(st(4, 0, { warps: [w('11111111_abc', 'Chez Alice', U), w('22222222_def', 'Marché de Bob', 'b')], limit: 3 }));
  assert.deepEqual(await press("♥ J'aime", 1), ['PWARP_LIKE|22222222_def']);
  assert.equal(await all('Supprimer').count(), 1);
  assert.deepEqual(await confirm('Supprimer'), ['PWARP_DEL|11111111_abc']);
  await p.focus('[data-m="wq"]');
  assert.deepEqual(await sent(p, 1), ['@focus|1']);
  await p.keyboard.press('Escape');
  assert.deepEqual(await sent(p, 1), ['@focus|0']);
  await fill('wq', 'mar;ché');
  await p.selectOption('[data-m="wf"]', 'populaires');
  await p.selectOption('[data-m="ws"]', 'likes');
  assert.deepEqual(await press('Filtrer'), ['PWARP_FILTER|populaires|mar ché|likes|0']);
  assert.deepEqual(await press('Mes warps', 0, '#tabs'), ['TAB|4|1|populaires;mar ché;likes']);
  await show(st(4, 1, { warps: [], limit: 3 }));
  await fill('wn', 'Ma|base');
  await p.selectOption('[data-m="wc"]', 'ferme');
  await fill('wd', 'Près du lac');
  assert.deepEqual(await press('Créer'), ['PWARP_CREATE|Ma base|ferme|Près du lac']);
});

test('menu: HDV (buy, search, sell held, slot, Pokémon)', async () => {
  const l = (id, seller) => ({ id, type: 'item', seller, sellerName: 'x', item: 'minecraft:diamond', count: 3, name: 'Diamant', price: 900 });
  await show(st(5, 0, { pd: '2500', listings: [l('x1', 'b'), l('x2', U)] }));
  assert.equal(await p.getByText('Ton annonce').count(), 1);
  assert.deepEqual(await confirm('Acheter'), ['AUC_BUY|x1']);
  await fill('aq', 'diamant');
  assert.deepEqual(await press('Rechercher'), ['AUC_SEARCH|diamant']);
  await p.evaluate('window.AM&&AM.held("minecraft:diamond_sword|1|Épée en diamant")');
  await show(st(5, 3, { pd: '2500', bag: [{ slot: 4, item: 'minecraft:diamond', count: 7, label: 'Diamant' }],
    pc: [{ source: 'pc', uuid: 'aaaaaaaa-0000-0000-0000-000000000002', species: 'cobblemon:eevee', level: 5, name: 'Évoli' }] }));
  assert.match(await p.textContent('#heldbox'), /Épée en diamant/);
  await fill('price', '250');
  await fill('hours', '48');
  assert.equal(await p.textContent('#recv'), '238');
  assert.deepEqual(await press("Vendre l'objet en main"), ['AUC_SELL|250|48']);
  assert.deepEqual(await press('Vendre', 0), ['AUC_SELL_SLOT|4|250|48']);
  assert.deepEqual(await press('Vendre', 1), ['AUC_SELL_POKE|aaaaaaaa-0000-0000-0000-000000000002|250|48']);
  await fill('hours', '100');
  assert.deepEqual(await press('Vendre', 0), []);
  assert.match(await p.textContent('#msg'), /72/);
});

test('menu: Boutique (buy, crate, site, gift)', async () => {
  await show(st(6, 0, { coins: 1200, site: 'https://serveur.example/boutique', keys: { nature: 2, glace: 0 }, online: ['Bob'],
    offers: [{ id: 'flash_kyogre', label: 'Baby Kyogre', price: 1500 }, { id: 'vip', label: 'VIP', owned: true, ownedExact: true },
      { id: 'mvp', label: 'MVP', price: 3000 }] }));
  assert.equal(await p.getByText('Grade actuel').count(), 1);
  assert.deepEqual(await confirm('Acheter'), ['SHOP_BUY|flash_kyogre']);
  assert.ok(await btn('Ouvrir', 1).isDisabled());
  assert.deepEqual(await press('Ouvrir'), ['SHOP_CRATE|nature']);
  assert.deepEqual(await press('Site de la boutique'), ['@url|https://serveur.example/boutique']);
  await p.selectOption('[data-m="gift"]', 'Bob');
  assert.deepEqual(await press('Offrir', 2), ['GIFT_OFFER|mvp|Bob']);
  assert.deepEqual(await press('Clés', 0, '#tabs'), ['TAB|6|2']);
});

test('menu: Ranked (queue solo/double, leave)', async () => {
  const rk = { elo: 1000, wins: 1, losses: 1, streak: 0, rank: 'Bronze' };
  await show(st(7, 0, { solo: rk, double: rk, queued: false, seasonEnds: Date.now() + 864e5 }));
  assert.deepEqual(await press('Lancer un match solo'), ['RANK_QUEUE|solo']);
  assert.deepEqual(await press('Double'), []);
  assert.deepEqual(await press('Lancer un match double'), ['RANK_QUEUE|double']);
  await show(st(7, 0, { solo: rk, double: rk, queued: true }));
  assert.deepEqual(await press('Quitter la file'), ['RANK_LEAVE']);
});

test('menu: Battle Pass (tiers, claim, wheel, levels, premium)', async () => {
  const bp = tab => st(8, tab, { pass: { season: 'Saison 1', xp: 4350, tier: 4, premium: false, xpPerTier: 1000, claimedFree: [1, 2], claimedPrem: [],
    premiumPrice: 1000, premiumPlusPrice: 2000, premiumPlusTiers: 20 } });
  await show(bp(0));
  assert.deepEqual(await press('Voir les paliers'), ['TAB|8|1']);
  await show(bp(1));
  assert.equal(await all('Réclamer').count(), 2); // free tiers 3 and 4
  assert.deepEqual(await press('Réclamer'), ['PASS_CLAIM|3|0']);
  const top = () => p.evaluate(() => document.getElementById('body').scrollTop);
  const before = await top();
  await p.evaluate('window.AM&&AM.wheel(700, 500, 3)');
  assert.ok(await top() > before);
  await show(bp(2));
  assert.deepEqual(await press('Acheter des niveaux'), ['PASS_TIER']);
  await show(bp(3));
  assert.deepEqual(await confirm(/^Premium — 1\s000 coins$/), ['PASS_BUY|']);
});

test('menu: Forgeron (craft, select, tab keeps selection)', async () => {
  const r = (id, label, status) => ({ id, label, catLabel: 'x', status, ingredients: [{ id: 'minecraft:iron_ingot', label: 'Fer', need: 1, have: 1 }] });
  const forge = [r('onix_pickaxe', 'Pioche Onix', 'ready'), r('steelix_chest', 'Plastron Steelix', 'locked')];
  await show(st(9, 0, { forge, forgeSel: '' }));
  assert.deepEqual(await press('Forger'), ['CRAFT|onix_pickaxe|0|onix_pickaxe']);
  assert.deepEqual(await press('Voir'), ['FORGE_SEL|0|steelix_chest']);
  await show(st(9, 0, { forge, forgeSel: 'steelix_chest', extra: 'steelix_chest' }));
  assert.ok(await btn('Forger').isDisabled());
  assert.deepEqual(await press('Armures', 0, '#tabs'), ['TAB|9|1|steelix_chest']);
});
