-- The built-in content database: build/prepare.sh makes assets/makeup/youcammakeup.sqlite from this
-- script, and DatabaseOpenHelper.BuiltInHelper copies it at first use. The union database reads its
-- tables beside the live database's (Contract.DatabaseTable); its rows list the built-in items, whose
-- makeup data (features, colours, looks' effects) is in the built-in template file
-- (assets/makeup/template/makeup_template.xml, read by TemplateUtils by the items' GUIDs).

-- The version SQLiteOpenHelper keeps (DatabaseOpenHelper's makeVersion(1, 24)): the copy opens as it is.
PRAGMA user_version = 65560;

CREATE TABLE EventTemplate (EventId TEXT, TemplateGUID TEXT);
CREATE TABLE MakeupCollection (CollectionGUID TEXT PRIMARY KEY, CollectionMeta TEXT, is_read INTEGER DEFAULT 0);
CREATE TABLE PatternInfo (PatternGUID TEXT PRIMARY KEY, Name TEXT, SkuGUID TEXT, IsPaid INTEGER DEFAULT 0, Removable INTEGER DEFAULT 1);
CREATE TABLE PaletteInfo (PaletteGUID TEXT PRIMARY KEY, ColorNumber TEXT, SkuGUID TEXT, ShineValues TEXT, Removable INTEGER DEFAULT 1);
CREATE TABLE LookInfo (GUID TEXT PRIMARY KEY, ThumbnailPath TEXT, FilterGUID TEXT);
CREATE TABLE PatternPalette (PatternGUID TEXT, PaletteGUID TEXT, Source TEXT, TextureSupportedMode TEXT,
    PRIMARY KEY (PatternGUID, PaletteGUID));

-- Lipstick: its types (the patterns, named as YMKPrimitiveData.LipstickType names them) and colours.
INSERT INTO PatternInfo VALUES ('matte', 'Matte', '', 0, 0), ('gloss', 'Gloss', '', 0, 0), ('holographic', 'Holographic', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('lipstick_red', '01', '', '', 0), ('lipstick_pink', '02', '', '', 0), ('lipstick_coral', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL'
    FROM PatternInfo, PaletteInfo WHERE PatternGUID IN ('matte', 'gloss', 'holographic') AND PaletteGUID LIKE 'lipstick_%';
