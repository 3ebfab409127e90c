// Stand-in for the app's socket.io server (connectWebSocket), which cannot be had here; built on
// the npm package socket.io. Usage: node server.js [PORT]  (path /chat/socket.io, as the app's
// default socketServerPath). Each connection gets a "message" event that greets its domain and
// uuid; a POST /emit with a JSON body sends that body as "message" event to every client.
const http = require("http");
const { Server } = require("socket.io");

const port = Number(process.argv[2] || 8766);
const server = http.createServer((request, response) => {
  if (request.method === "POST" && request.url === "/emit") {
    let body = "";
    request.on("data", chunk => (body += chunk));
    request.on("end", () => {
      io.emit("message", JSON.parse(body));
      response.end(String(io.engine.clientsCount));
    });
  } else {
    response.statusCode = 404;
    response.end();
  }
});
const io = new Server(server, { path: "/chat/socket.io" });

io.on("connection", socket => {
  const { domain, uuid } = socket.handshake.query;
  console.log("connected " + domain + " " + uuid);
  socket.emit("message", { event: "connected", domain: domain, uuid: uuid });
  socket.on("disconnect", () => console.log("disconnected " + domain));
});

server.listen(port, "127.0.0.1", () => console.log("listening on " + port));
