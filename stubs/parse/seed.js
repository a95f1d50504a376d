// Seeds the rows the app names by objectId (stubs/parse/seed/*.json: class name -> rows), through the
// Parse REST API with the master key: each row is updated if it exists, else created with its objectId.
const fs = require('fs');
const path = require('path');
const url = process.env.PARSE_URL;
const headers = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID,
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY,
  'Content-Type': 'application/json',
};

// A File field whose picture ships in seed/files/ is uploaded to the file server, which serves it
// under the name it gives back.
async function upload(value) {
  const file = path.join(__dirname, 'seed', 'files', value.name);
  if (!fs.existsSync(file)) return value;
  const res = await fetch(`${url}/files/${value.name}`, {
    method: 'POST', headers: { ...headers, 'Content-Type': 'image/png' }, body: fs.readFileSync(file),
  });
  if (!res.ok) throw new Error(`${value.name}: ${res.status} ${await res.text()}`);
  return { __type: 'File', name: (await res.json()).name };
}

async function upsert(className, row) {
  for (const [key, value] of Object.entries(row)) {
    if (value && value.__type === 'File') row[key] = await upload(value);
  }
  const { objectId, ...fields } = row;
  const put = await fetch(`${url}/classes/${className}/${objectId}`, { method: 'PUT', headers, body: JSON.stringify(fields) });
  if (put.ok) return;
  const post = await fetch(`${url}/classes/${className}`, { method: 'POST', headers, body: JSON.stringify(row) });
  if (!post.ok) throw new Error(`${className} ${objectId}: ${post.status} ${await post.text()}`);
}

(async () => {
  const dir = path.join(__dirname, 'seed');
  for (const file of fs.readdirSync(dir).filter((f) => f.endsWith('.json')).sort()) {
    const rows = JSON.parse(fs.readFileSync(path.join(dir, file), 'utf8'));
    for (const [className, list] of Object.entries(rows)) {
      for (const row of list) await upsert(className, row);
    }
  }
})().catch((e) => { console.error(e); process.exit(1); });
