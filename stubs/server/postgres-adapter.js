// Stands in for the hosted Parse backend's (MongoDB) matching of a scalar against an array field, on top of
// parse-server's PostgreSQL adapter. The app relies on it: `whereEqualTo("tags", "SOCIAL")` on Secret,
// `whereEqualTo("likes"/"hates", postId)` on _User, `whereEqualTo("subscribers", userId)` on Subscribe
// mean "the array contains the value"; the stock Postgres adapter compares the whole column and fails.
const PostgresStorageAdapter = require('parse-server/lib/Adapters/Storage/Postgres/PostgresStorageAdapter').default;

function isArrayField(schema, fieldName) {
  const field = schema && schema.fields && schema.fields[fieldName];
  return !!field && field.type === 'Array';
}

function isPlainValue(value) {
  if (value === null || value === undefined || Array.isArray(value)) return false;
  if (typeof value !== 'object') return true;
  return !Object.keys(value).some(key => key.startsWith('$'));
}

/** Rewrites {arrayField: value} to {arrayField: {$all: [value]}}. */
function containsQuery(schema, query) {
  const out = {};
  for (const [key, value] of Object.entries(query || {})) {
    out[key] = isArrayField(schema, key) && isPlainValue(value) ? { $all: [value] } : value;
  }
  return out;
}

// find and count: the app's queries (ParseQuery find/count); the other operations match by objectId only.
class ArrayContainsPostgresStorageAdapter extends PostgresStorageAdapter {
  find(className, schema, query, options) {
    return super.find(className, schema, containsQuery(schema, query), options);
  }

  count(className, schema, query, ...rest) {
    return super.count(className, schema, containsQuery(schema, query), ...rest);
  }
}

module.exports = { ArrayContainsPostgresStorageAdapter };
