const test = require('node:test');
const assert = require('assert');
const { JSDOM } = require('jsdom');
const read = f => require('fs').readFileSync(__dirname + '/../../main/assets/' + f, 'utf8');

test('page', () => {
  const calls = [], store = {};
  const html = read('index.html').replace('<script src="muscles.js"></script>', () => '<script>' + read('muscles.js') + '</script>')
    .replaceAll('localStorage', 'accountStorage');
  const w = new JSDOM(html, { runScripts: 'dangerously', beforeParse(w) {
    w.accountStorage = { getItem: k => store[k] ?? null, setItem: (k, v) => { store[k] = v; } };
    w.ALNERIO_BILLING = new Proxy({}, { get: (_, m) => (...a) => calls.push([m, ...a].join(' ')) });
  } }).window, d = w.document;
  const e = id => d.getElementById(id), $ = id => e(id).textContent;
  const click = (...t) => t.forEach(t => [...d.querySelectorAll('button')].find(b => b.textContent.startsWith(t)).click());
  const set = (id, v) => { e(id).value = v; };
  click('Mi cuenta', 'Trail', 'Conectar', 'Compartir');
  assert.match($('entreno-msg'), /primero/);
  click('Entrenamiento', 'Registrar Pecho', 'Registrar Pecho', 'Registrar Piernas', 'Compartir', 'Retos');
  set('alias', ' Ana '); set('codigo', 'C0');
  click('Crear reto', 'Unirme');
  w.receiveFriends({ rooms: [{ code: 'C1', title: 'X1' }] });
  click('X1');
  w.receiveFriends({ room: { code: 'C1', title: 'T', endsAt: 0, members: [{ alias: '<b>E</b>', score: 2, me: true, today: true }] } });
  assert.match($('reto'), /<b>E<\/b>: 2\/3 días \(tú\) · hoy ✓/);
  click('He ', 'Invitar', 'Salir');
  w.receiveFriends({ error: 'Sin red' });
  assert.equal($('retos-msg'), 'Sin red');
  w.setPremiumStatus(false, '{"annual":"40 €"}');
  assert.equal($('anual'), 'Anual · 40 €');
  click('Mensual', 'Anual', 'Restaurar', 'Gestionar');
  w.setPremiumStatus(true, '{}');
  assert.match($('premium-estado'), /activo/);
  set('comentario', 'Me gusta');
  click('Enviar por');
  w.goBack();
  assert.ok(!e('inicio').hidden);
  const f = 'friendsAction', c = '{"code":"C1"}';
  assert.equal(calls.join('\n'), `openAccountMenu
openTrail
connectWatch
shareAchievement He registrado 3 entrenamientos en 1 día con ES-FUERZA-TE: Pecho 2, Piernas 1.
${f} list {}
${f} create {"alias":"Ana"}
${f} join {"alias":"Ana","code":"C0"}
${f} open ${c}
${f} checkin ${c}
shareFriendInvite C1
${f} leave ${c}
purchasePremium monthly
purchasePremium annual
restorePremium
managePremium
sendFeedback Sugerencia 5 Me gusta`);
});
