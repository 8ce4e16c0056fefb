CREATE FUNCTION sl_fn(t text) RETURNS text LANGUAGE sql AS $$ SELECT t || '!' $$;
