window.addEventListener('load', function() { contentLoaded(); });
