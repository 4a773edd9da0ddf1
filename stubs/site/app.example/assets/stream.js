document.getElementById("stream").textContent = "Live: " + location.hash.slice(1, 9);
