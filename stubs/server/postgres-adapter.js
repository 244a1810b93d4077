// Part of the stand-in backend: parse-server's PostgreSQL adapter, made to match a scalar against an array field
// the way the hosted (MongoDB) Parse backend did. The app relies on it: `whereEqualTo("tags", "SOCIAL")` on
// Secret, `whereEqualTo("likes"/"hates", postId)` on _User, `whereEqualTo("subscribers", userId)` on Subscribe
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

/** Rewrites {arrayField: value} and {arrayField: {$eq: value}} to {arrayField: {$all: [value]}}. */
function containsQuery(schema, query) {
  if (!query || typeof query !== 'object' || Array.isArray(query)) return query;
  const out = {};
  for (const [key, value] of Object.entries(query)) {
    if (key === '$or' || key === '$and' || key === '$nor') {
      out[key] = Array.isArray(value) ? value.map(sub => containsQuery(schema, sub)) : value;
    } else if (!key.startsWith('_') && !key.includes('.') && isArrayField(schema, key)) {
      if (isPlainValue(value)) {
        out[key] = { $all: [value] };
      } else if (value && typeof value === 'object' && !Array.isArray(value) && isPlainValue(value.$eq)) {
        const { $eq, ...rest } = value;
        out[key] = { ...rest, $all: [...(Array.isArray(rest.$all) ? rest.$all : []), $eq] };
      } else {
        out[key] = value;
      }
    } else {
      out[key] = value;
    }
  }
  return out;
}

class ArrayContainsPostgresStorageAdapter extends PostgresStorageAdapter {
  find(className, schema, query, options) {
    return super.find(className, schema, containsQuery(schema, query), options);
  }

  count(className, schema, query, ...rest) {
    return super.count(className, schema, containsQuery(schema, query), ...rest);
  }

  distinct(className, schema, query, fieldName) {
    return super.distinct(className, schema, containsQuery(schema, query), fieldName);
  }

  deleteObjectsByQuery(className, schema, query, ...rest) {
    return super.deleteObjectsByQuery(className, schema, containsQuery(schema, query), ...rest);
  }

  updateObjectsByQuery(className, schema, query, ...rest) {
    return super.updateObjectsByQuery(className, schema, containsQuery(schema, query), ...rest);
  }

  findOneAndUpdate(className, schema, query, ...rest) {
    return super.findOneAndUpdate(className, schema, containsQuery(schema, query), ...rest);
  }
}

module.exports = { ArrayContainsPostgresStorageAdapter, containsQuery };
