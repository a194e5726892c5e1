/*
 * Client of the local sign service (https mode). A page loads it from https://127.0.0.1:<port>/js/
 * and calls SignService.sign, signFile or hashFile; the callback gets the service's JSON answer.
 */
var SignService = (function () {
    var base = 'https://' + new URL(document.currentScript.src).host;

    function post(path, body, contentType, callback) {
        var xhr = new XMLHttpRequest();
        xhr.open('POST', base + path);
        if (contentType) {
            xhr.setRequestHeader('Content-Type', contentType);
        }
        xhr.onload = function () {
            callback(JSON.parse(xhr.responseText));
        };
        xhr.send(body);
    }

    // Actions 1 to 3 mean the user is still choosing the container or typing the password.
    function poll(uid, callback) {
        post('/signRequestHanlder/checkSignStatus', JSON.stringify({uid: uid}), 'text/plain', function (answer) {
            if (answer.action >= 1 && answer.action <= 3) {
                setTimeout(function () { poll(uid, callback); }, 1000);
            } else {
                callback(answer);
            }
        });
    }

    function started(uid, callback) {
        return function (answer) {
            if (answer.action === 1) {
                poll(uid, callback);
            } else {
                callback(answer);
            }
        };
    }

    function form(uid, file) {
        var data = new FormData();
        if (uid) {
            data.append('uid', uid);
        }
        data.append('file', file);
        return data;
    }

    return {
        // request: {uid, type: text|multitext|xml|binary|file_items, data, source, upload_url, certtype}
        sign: function (request, callback) {
            post('/signRequestHanlder/signUserData', JSON.stringify(request), 'text/plain', started(request.uid, callback));
        },
        signFile: function (uid, file, callback) {
            post('/signRequestHanlder/signFormData', form(uid, file), null, started(uid, callback));
        },
        hashFile: function (file, callback) {
            post('/hashService/', form(null, file), null, callback);
        }
    };
})();
