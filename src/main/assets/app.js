// Keeps the progress fields in localStorage and hands exports, the certificate, receipt checks
// and outside links to the Android bridge.
const campos = ['nombre', 'fase', 'proyecto', 'competencias'];
const $ = id => document.getElementById(id);
const progreso = () => Object.fromEntries(campos.map(c => [c, $(c).value]));
const mostrar = p => campos.forEach(c => { $(c).value = p[c] || ''; });
const guardar = () => localStorage.setItem('progreso', JSON.stringify(progreso()));

mostrar(JSON.parse(localStorage.getItem('progreso') || '{}'));
campos.forEach(c => $(c).addEventListener('input', guardar));
$('exportar').onclick = () => Android.exportProgress(JSON.stringify(progreso()));
$('importar').onchange = e => e.target.files[0].text().then(t => { mostrar(JSON.parse(t)); guardar(); });
$('informe').onclick = () => {
  const p = progreso();
  Android.exportCsv(['campo,valor'].concat(campos.map(c => c + ',"' + p[c].replace(/"/g, '""') + '"')).join('\n'));
};
$('certificado').onclick = () => {
  const p = progreso();
  Android.certificate(JSON.stringify({ name: p.nombre, phase: p.fase, project: p.proyecto, skills: p.competencias, phaseId: p.fase.toLowerCase().replace(/ /g, '-') }));
};
$('comprobar').onclick = () => {
  $('resultado').textContent = Android.verifyCommerceReceipt($('recibo').value, $('firma').value) ? 'Recibo válido' : 'Recibo rechazado';
};
$('clave').onclick = e => { e.preventDefault(); Android.openStripeCheckout(e.currentTarget.href); };
window.goHome = () => window.scrollTo(0, 0);
