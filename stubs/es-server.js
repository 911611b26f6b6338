// Stand-in for Elasticsearch and its management service, which can't be had on this machine.
// It keeps documents in memory per index and answers, from what it holds, what the job server and
// the Elasticsearch high-level REST client send:
//   GET /                          cluster info (the client checks it and the product header)
//   POST /{index}/_doc             stores a JSON document
//   POST /{index}/_refresh         shard counts
//   POST /_sql?format=json         {"query": "select * from <index> where <field> >= <number> limit <n>"}
//   POST /manage                   the management service: {"methods": "refresh"} or {"methods": "page", ...}
//                                  (startNumber: the offset of the page's first record)
// Start: node stubs/es-server.js [port]   (or ES_STUB_PORT; 9200 by default)
'use strict';
const http = require('http');

const port = Number(process.argv[2] || process.env.ES_STUB_PORT || 9200);
const indexes = new Map();
let nextId = 1;

function send(res, status, body) {
  res.writeHead(status, {'Content-Type': 'application/json; charset=UTF-8', 'X-Elastic-Product': 'Elasticsearch'});
  res.end(JSON.stringify(body));
}

function error(res, status, type, reason) {
  send(res, status, {error: {root_cause: [{type, reason}], type, reason}, status});
}

function columnType(value) {
  if (typeof value === 'number') return Number.isInteger(value) ? 'long' : 'double';
  if (typeof value === 'string') return 'text';
  return typeof value === 'boolean' ? 'boolean' : 'object';
}

function sql(res, query) {
  const m = /^\s*select\s+\*\s+from\s+(\S+)\s+where\s+(\w+)\s*>=\s*(-?\d+(?:\.\d+)?)\s+limit\s+(\d+)\s*$/i.exec(query || '');
  if (!m) return error(res, 400, 'parsing_exception', 'unsupported SQL: ' + query);
  const [, index, field, min, limit] = m;
  if (!indexes.has(index)) return error(res, 400, 'verification_exception', 'Unknown index [' + index + ']');
  const docs = indexes.get(index).filter(d => typeof d[field] === 'number' && d[field] >= Number(min)).slice(0, Number(limit));
  const names = [...new Set(docs.flatMap(Object.keys))];
  send(res, 200, {
    columns: names.map(name => ({name, type: columnType(docs.find(d => d[name] != null)[name])})),
    rows: docs.map(d => names.map(name => d[name] ?? null)),
  });
}

function manage(res, body) {
  if (body.methods === 'refresh') return send(res, 200, {result: 'success'});
  if (body.methods !== 'page') return error(res, 400, 'illegal_argument_exception', 'unknown methods: ' + body.methods);
  const field = body.timeFieldName, sortField = body.sortFieldName, order = body.sortType === 'desc' ? -1 : 1;
  const size = Number(body.pageSize), from = Number(body.startNumber);
  const docs = (indexes.get(body.tableName) || [])
    .filter(d => typeof d[field] === 'number' && d[field] >= body.startTime && d[field] < body.endTime)
    .sort((a, b) => (a[sortField] > b[sortField] ? 1 : a[sortField] < b[sortField] ? -1 : 0) * order);
  send(res, 200, {x_RECORDNUM: docs.length, x_RESULDATA: docs.slice(from, from + size)});
}

function handle(req, res, text) {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  let body = {};
  try {
    if (text) body = JSON.parse(text);
  } catch (e) {
    return error(res, 400, 'parse_exception', 'request body is not JSON');
  }
  if (req.method === 'GET' && parts.length === 0) {
    return send(res, 200, {
      name: 'es-stand-in', cluster_name: 'es-stand-in', cluster_uuid: 'es-stand-in',
      version: {number: '7.17.0', build_flavor: 'default', build_type: 'tar', build_hash: 'es-stand-in',
        build_date: '2022-01-28T08:36:04.875279988Z', build_snapshot: false, lucene_version: '8.11.1',
        minimum_wire_compatibility_version: '6.8.0', minimum_index_compatibility_version: '6.0.0-beta1'},
      tagline: 'You Know, for Search',
    });
  }
  if (req.method !== 'POST') return error(res, 405, 'method_not_allowed', req.method + ' ' + url.pathname);
  if (parts[0] === '_sql') return sql(res, body.query);
  if (parts[0] === 'manage' && parts.length === 1) return manage(res, body);
  if (parts.length === 2 && parts[1] === '_doc') {
    if (!indexes.has(parts[0])) indexes.set(parts[0], []);
    const id = String(nextId++);
    indexes.get(parts[0]).push(body);
    return send(res, 201, {_index: parts[0], _type: '_doc', _id: id, _version: 1, result: 'created',
      _shards: {total: 1, successful: 1, failed: 0}, _seq_no: indexes.get(parts[0]).length - 1, _primary_term: 1});
  }
  if (parts.length === 2 && parts[1] === '_refresh') {
    if (!indexes.has(parts[0])) return error(res, 404, 'index_not_found_exception', 'no such index [' + parts[0] + ']');
    return send(res, 200, {_shards: {total: 1, successful: 1, failed: 0}});
  }
  error(res, 404, 'resource_not_found_exception', 'no handler for ' + url.pathname);
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => handle(req, res, Buffer.concat(chunks).toString('utf8')));
}).listen(port, '127.0.0.1', () => console.log('Elasticsearch stand-in listening on ' + port));
