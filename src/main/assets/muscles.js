// Grupos musculares que se pueden registrar, con su demostración en YouTube (se abre fuera de la app).
const MUSCLES = [
    { id: 'pecho', name: 'Pecho', demo: 'https://www.youtube.com/results?search_query=press+banca+tecnica' },
    { id: 'espalda', name: 'Espalda', demo: 'https://www.youtube.com/results?search_query=dominadas+tecnica' },
    { id: 'piernas', name: 'Piernas', demo: 'https://www.youtube.com/results?search_query=sentadilla+tecnica' },
    { id: 'hombros', name: 'Hombros', demo: 'https://www.youtube.com/results?search_query=press+militar+tecnica' },
    { id: 'brazos', name: 'Brazos', demo: 'https://www.youtube.com/results?search_query=curl+biceps+tecnica' },
    { id: 'abdomen', name: 'Abdomen', demo: 'https://www.youtube.com/results?search_query=plancha+abdominal+tecnica' }
];

// Registro de entrenamientos: lista JSON de { m: grupo, d: fecha } en localStorage.
function workouts() {
    try {
        const list = JSON.parse(localStorage.getItem('entrenos'));
        return Array.isArray(list) ? list : [];
    } catch (e) { return []; }
}

function logWorkout(id) {
    const list = workouts();
    list.push({ m: id, d: new Date().toISOString().slice(0, 10) });
    localStorage.setItem('entrenos', JSON.stringify(list));
}

function workoutCounts(list = workouts()) {
    const counts = {};
    list.forEach(w => { counts[w.m] = (counts[w.m] || 0) + 1; });
    return counts;
}

// Cantidad con su palabra en singular o plural: plural(2, 'día') da "2 días".
function plural(count, word) { return count + ' ' + word + (count === 1 ? '' : 's'); }

// Texto del logro que se comparte; vacío si aún no hay entrenamientos.
function achievementText() {
    const list = workouts(), counts = workoutCounts(list);
    if (!list.length) return '';
    const days = new Set(list.map(w => w.d)).size;
    return 'He registrado ' + plural(list.length, 'entrenamiento') + ' en ' + plural(days, 'día') + ' con ES-FUERZA-TE: ' +
        MUSCLES.filter(m => counts[m.id]).map(m => m.name + ' ' + counts[m.id]).join(', ') + '.';
}
