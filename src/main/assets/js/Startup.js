window.Century = window.Century || {};
Century.started = true;
