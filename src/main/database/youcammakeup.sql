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

-- The built-in items of each feature: its patterns and palettes, and which palettes each pattern is worn with.

-- Lipstick (LIP_STICK)
INSERT INTO PatternInfo VALUES ('matte', 'Matte', '', 0, 0), ('gloss', 'Gloss', '', 0, 0), ('holographic', 'Holographic', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('lipstick_red', '01', '', '', 0), ('lipstick_pink', '02', '', '', 0), ('lipstick_coral', '03', '', '', 0);
-- The style and colour that the second evening reminder's link names (DauPromoteUnit.Notification.B).
INSERT INTO PatternInfo VALUES ('patten_lipstick_03', 'Classic', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('lipstick_palette_01_19', '19', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('matte', 'gloss', 'holographic', 'patten_lipstick_03')
    AND PaletteGUID IN ('lipstick_red', 'lipstick_pink', 'lipstick_coral', 'lipstick_palette_01_19');

-- Blush (BLUSH)
INSERT INTO PatternInfo VALUES ('blush_apple', 'Apple', '', 0, 0), ('blush_lift', 'Lift', '', 0, 0), ('blush_sweep', 'Sweep', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('blush_peach', '01', '', '', 0), ('blush_rose', '02', '', '', 0), ('blush_berry', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('blush_apple', 'blush_lift', 'blush_sweep') AND PaletteGUID IN ('blush_peach', 'blush_rose', 'blush_berry');

-- Foundation (SKIN_TONER)
INSERT INTO PatternInfo VALUES ('foundation_even', 'Even', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('foundation_ivory', '01', '', '', 0), ('foundation_beige', '02', '', '', 0), ('foundation_tan', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('foundation_even') AND PaletteGUID IN ('foundation_ivory', 'foundation_beige', 'foundation_tan');

-- Contour (FACE_CONTOUR)
INSERT INTO PatternInfo VALUES ('contour_soft', 'Soft', '', 0, 0), ('contour_sharp', 'Sharp', '', 0, 0), ('contour_glow', 'Glow', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('contour_taupe', '01', '', '', 0), ('contour_bronze', '02', '', '', 0), ('contour_pearl', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('contour_soft', 'contour_sharp', 'contour_glow') AND PaletteGUID IN ('contour_taupe', 'contour_bronze', 'contour_pearl');

-- Eye shadow (EYE_SHADOW)
INSERT INTO PatternInfo VALUES ('eyeshadow_lid', 'Lid', '', 0, 0), ('eyeshadow_crease', 'Crease', '', 0, 0), ('eyeshadow_smoky', 'Smoky', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('eyeshadow_bronze', '01', '', '', 0), ('eyeshadow_plum', '02', '', '', 0), ('eyeshadow_gold', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('eyeshadow_lid', 'eyeshadow_crease', 'eyeshadow_smoky') AND PaletteGUID IN ('eyeshadow_bronze', 'eyeshadow_plum', 'eyeshadow_gold');

-- Eye liner (EYE_LINES)
INSERT INTO PatternInfo VALUES ('eyeliner_thin', 'Thin', '', 0, 0), ('eyeliner_wing', 'Wing', '', 0, 0), ('eyeliner_bold', 'Bold', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('eyeliner_black', '01', '', '', 0), ('eyeliner_brown', '02', '', '', 0), ('eyeliner_navy', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('eyeliner_thin', 'eyeliner_wing', 'eyeliner_bold') AND PaletteGUID IN ('eyeliner_black', 'eyeliner_brown', 'eyeliner_navy');

-- Eyelashes (EYE_LASHES)
INSERT INTO PatternInfo VALUES ('eyelashes_natural', 'Natural', '', 0, 0), ('eyelashes_long', 'Long', '', 0, 0), ('eyelashes_volume', 'Volume', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('eyelashes_black', '01', '', '', 0), ('eyelashes_brown', '02', '', '', 0), ('eyelashes_blue', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('eyelashes_natural', 'eyelashes_long', 'eyelashes_volume') AND PaletteGUID IN ('eyelashes_black', 'eyelashes_brown', 'eyelashes_blue');

-- Eyebrow (EYE_BROW)
INSERT INTO PatternInfo VALUES ('eyebrow_arch', 'Arch', '', 0, 0), ('eyebrow_straight', 'Straight', '', 0, 0), ('eyebrow_soft', 'Soft', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('eyebrow_dark', '01', '', '', 0), ('eyebrow_brown', '02', '', '', 0), ('eyebrow_light', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('eyebrow_arch', 'eyebrow_straight', 'eyebrow_soft') AND PaletteGUID IN ('eyebrow_dark', 'eyebrow_brown', 'eyebrow_light');

-- Eye colour (EYE_CONTACT)
INSERT INTO PatternInfo VALUES ('eyecontact_clear', 'Clear', '', 0, 0), ('eyecontact_ring', 'Ring', '', 0, 0), ('eyecontact_star', 'Star', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('eyecontact_blue', '01', '', '', 0), ('eyecontact_green', '02', '', '', 0), ('eyecontact_gray', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('eyecontact_clear', 'eyecontact_ring', 'eyecontact_star') AND PaletteGUID IN ('eyecontact_blue', 'eyecontact_green', 'eyecontact_gray');

-- Hair colour (HAIR_DYE)
INSERT INTO PatternInfo VALUES ('hairdye_full', 'Full', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('hairdye_chestnut', '01', '', '', 0), ('hairdye_auburn', '02', '', '', 0), ('hairdye_honey', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('hairdye_full') AND PaletteGUID IN ('hairdye_chestnut', 'hairdye_auburn', 'hairdye_honey');

-- Hair style (WIG)
INSERT INTO PatternInfo VALUES ('wig_bob', 'Bob', '', 0, 0), ('wig_long', 'Long', '', 0, 0), ('wig_curly', 'Curly', '', 0, 0);
INSERT INTO PaletteInfo VALUES ('wig_black', '01', '', '', 0), ('wig_brown', '02', '', '', 0), ('wig_blonde', '03', '', '', 0);
INSERT INTO PatternPalette SELECT PatternGUID, PaletteGUID, 'DEFAULT', 'ALL' FROM PatternInfo, PaletteInfo
    WHERE PatternGUID IN ('wig_bob', 'wig_long', 'wig_curly') AND PaletteGUID IN ('wig_black', 'wig_brown', 'wig_blonde');

-- Eyewear (EYE_WEAR)
INSERT INTO PatternInfo VALUES ('eyewear_round', 'Round', '', 0, 0), ('eyewear_square', 'Square', '', 0, 0), ('eyewear_cat', 'Cat eye', '', 0, 0);

-- Hair band (HAIR_BAND)
INSERT INTO PatternInfo VALUES ('hairband_ribbon', 'Ribbon', '', 0, 0), ('hairband_flower', 'Flower', '', 0, 0), ('hairband_plain', 'Plain', '', 0, 0);

-- Necklace (NECKLACE)
INSERT INTO PatternInfo VALUES ('necklace_pearl', 'Pearl', '', 0, 0), ('necklace_chain', 'Chain', '', 0, 0), ('necklace_heart', 'Heart', '', 0, 0);

-- Earrings (EARRINGS)
INSERT INTO PatternInfo VALUES ('earrings_hoop', 'Hoop', '', 0, 0), ('earrings_stud', 'Stud', '', 0, 0), ('earrings_drop', 'Drop', '', 0, 0);

-- Hat (HAT)
INSERT INTO PatternInfo VALUES ('hat_beret', 'Beret', '', 0, 0), ('hat_cap', 'Cap', '', 0, 0), ('hat_sun', 'Sun hat', '', 0, 0);

-- Face art (FACE_ART)
INSERT INTO PatternInfo VALUES ('faceart_star', 'Star', '', 0, 0), ('faceart_heart', 'Heart', '', 0, 0), ('faceart_flag', 'Flag', '', 0, 0);

-- Double eyelid (DOUBLE_EYELID)
INSERT INTO PatternInfo VALUES ('eyelid_inner', 'Inner', '', 0, 0), ('eyelid_parallel', 'Parallel', '', 0, 0), ('eyelid_wide', 'Wide', '', 0, 0);

-- The built-in looks: their thumbnails (in the assets the template files are copied from).
INSERT INTO LookInfo VALUES ('look_natural', 'assets://makeup/template/look_natural.png', ''),
    ('look_evening', 'assets://makeup/template/look_evening.png', '');
-- The looks the looks lists start from: the photo as it is (no makeup), and the look of the live thumbnail.
INSERT INTO LookInfo VALUES ('default_original_looks', 'assets://makeup/template/look_original.png', ''),
    ('thumb_live_1', 'assets://makeup/template/thumb_live_1.png', '');
