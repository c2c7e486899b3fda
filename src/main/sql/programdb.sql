-- The symbol libraries that SplashScreen copies as the asset 'programdb'. The code reads the
-- tables by column position: the name and description columns follow MainView's language list
-- (en, cns, cnt, jp, ru, hu, fr, de, nl, ar, th). sym_com is a placeholder projector command in
-- hex: A5 (frame start), 10 (draw symbol), the colour byte that the app replaces, the symbol number.
PRAGMA user_version = 1;
CREATE TABLE library (lib_id TEXT, lib_cate TEXT, name_en TEXT, name_cns TEXT, name_cnt TEXT, name_jp TEXT, name_ru TEXT, name_hu TEXT, name_fr TEXT, name_de TEXT, name_nl TEXT, name_ar TEXT, name_th TEXT);
CREATE TABLE symbol (lib_id TEXT, sym_id TEXT, sym_com TEXT, name_en TEXT, name_cns TEXT, name_cnt TEXT, name_jp TEXT, name_ru TEXT, name_hu TEXT, name_fr TEXT, name_de TEXT, name_nl TEXT, name_ar TEXT, name_th TEXT);
CREATE TABLE symboldes (lib_id TEXT, sym_id TEXT, des_en TEXT, des_cns TEXT, des_cnt TEXT, des_jp TEXT, des_ru TEXT, des_hu TEXT, des_fr TEXT, des_de TEXT, des_nl TEXT, des_ar TEXT, des_th TEXT);

INSERT INTO library VALUES ('1', '1', 'Stars', '星星', '星星', '星', 'Звёзды', 'Csillagok', 'Étoiles', 'Sterne', 'Sterren', 'نجوم', 'ดวงดาว');
INSERT INTO library VALUES ('2', '1', 'Shapes', '形状', '形狀', '図形', 'Фигуры', 'Alakzatok', 'Formes', 'Formen', 'Vormen', 'أشكال', 'รูปทรง');
INSERT INTO library VALUES ('3', '2', 'Waves', '波浪', '波浪', '波', 'Волны', 'Hullámok', 'Vagues', 'Wellen', 'Golven', 'أمواج', 'คลื่น');

INSERT INTO symbol VALUES ('1', '101', 'A5100101', 'Star', '星', '星', '星', 'Звезда', 'Csillag', 'Étoile', 'Stern', 'Ster', 'نجمة', 'ดาว');
INSERT INTO symbol VALUES ('1', '102', 'A5100102', 'Comet', '彗星', '彗星', '彗星', 'Комета', 'Üstökös', 'Comète', 'Komet', 'Komeet', 'مذنب', 'ดาวหาง');
INSERT INTO symbol VALUES ('1', '103', 'A5100103', 'Moon', '月亮', '月亮', '月', 'Луна', 'Hold', 'Lune', 'Mond', 'Maan', 'قمر', 'ดวงจันทร์');
INSERT INTO symbol VALUES ('2', '201', 'A5100104', 'Circle', '圆', '圓', '円', 'Круг', 'Kör', 'Cercle', 'Kreis', 'Cirkel', 'دائرة', 'วงกลม');
INSERT INTO symbol VALUES ('2', '202', 'A5100105', 'Square', '正方形', '正方形', '正方形', 'Квадрат', 'Négyzet', 'Carré', 'Quadrat', 'Vierkant', 'مربع', 'สี่เหลี่ยม');
INSERT INTO symbol VALUES ('2', '203', 'A5100106', 'Triangle', '三角形', '三角形', '三角形', 'Треугольник', 'Háromszög', 'Triangle', 'Dreieck', 'Driehoek', 'مثلث', 'สามเหลี่ยม');
INSERT INTO symbol VALUES ('3', '301', 'A5100107', 'Sine wave', '正弦波', '正弦波', '正弦波', 'Синусоида', 'Szinuszhullám', 'Sinusoïde', 'Sinuswelle', 'Sinusgolf', 'موجة جيبية', 'คลื่นไซน์');
INSERT INTO symbol VALUES ('3', '302', 'A5100108', 'Spiral', '螺旋', '螺旋', '螺旋', 'Спираль', 'Spirál', 'Spirale', 'Spirale', 'Spiraal', 'حلزون', 'เกลียว');
INSERT INTO symbol VALUES ('3', '303', 'A5100109', 'Zigzag', '锯齿', '鋸齒', 'ジグザグ', 'Зигзаг', 'Cikcakk', 'Zigzag', 'Zickzack', 'Zigzag', 'متعرج', 'ซิกแซก');

INSERT INTO symboldes VALUES ('1', '101', 'Star: laser symbol', '星: 激光图案', '星: 雷射圖案', '星: レーザー図形', 'Звезда: лазерный символ', 'Csillag: lézerszimbólum', 'Étoile: symbole laser', 'Stern: Lasersymbol', 'Ster: lasersymbool', 'نجمة: رمز ليزر', 'ดาว: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('1', '102', 'Comet: laser symbol', '彗星: 激光图案', '彗星: 雷射圖案', '彗星: レーザー図形', 'Комета: лазерный символ', 'Üstökös: lézerszimbólum', 'Comète: symbole laser', 'Komet: Lasersymbol', 'Komeet: lasersymbool', 'مذنب: رمز ليزر', 'ดาวหาง: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('1', '103', 'Moon: laser symbol', '月亮: 激光图案', '月亮: 雷射圖案', '月: レーザー図形', 'Луна: лазерный символ', 'Hold: lézerszimbólum', 'Lune: symbole laser', 'Mond: Lasersymbol', 'Maan: lasersymbool', 'قمر: رمز ليزر', 'ดวงจันทร์: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('2', '201', 'Circle: laser symbol', '圆: 激光图案', '圓: 雷射圖案', '円: レーザー図形', 'Круг: лазерный символ', 'Kör: lézerszimbólum', 'Cercle: symbole laser', 'Kreis: Lasersymbol', 'Cirkel: lasersymbool', 'دائرة: رمز ليزر', 'วงกลม: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('2', '202', 'Square: laser symbol', '正方形: 激光图案', '正方形: 雷射圖案', '正方形: レーザー図形', 'Квадрат: лазерный символ', 'Négyzet: lézerszimbólum', 'Carré: symbole laser', 'Quadrat: Lasersymbol', 'Vierkant: lasersymbool', 'مربع: رمز ليزر', 'สี่เหลี่ยม: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('2', '203', 'Triangle: laser symbol', '三角形: 激光图案', '三角形: 雷射圖案', '三角形: レーザー図形', 'Треугольник: лазерный символ', 'Háromszög: lézerszimbólum', 'Triangle: symbole laser', 'Dreieck: Lasersymbol', 'Driehoek: lasersymbool', 'مثلث: رمز ليزر', 'สามเหลี่ยม: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('3', '301', 'Sine wave: laser symbol', '正弦波: 激光图案', '正弦波: 雷射圖案', '正弦波: レーザー図形', 'Синусоида: лазерный символ', 'Szinuszhullám: lézerszimbólum', 'Sinusoïde: symbole laser', 'Sinuswelle: Lasersymbol', 'Sinusgolf: lasersymbool', 'موجة جيبية: رمز ليزر', 'คลื่นไซน์: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('3', '302', 'Spiral: laser symbol', '螺旋: 激光图案', '螺旋: 雷射圖案', '螺旋: レーザー図形', 'Спираль: лазерный символ', 'Spirál: lézerszimbólum', 'Spirale: symbole laser', 'Spirale: Lasersymbol', 'Spiraal: lasersymbool', 'حلزون: رمز ليزر', 'เกลียว: สัญลักษณ์เลเซอร์');
INSERT INTO symboldes VALUES ('3', '303', 'Zigzag: laser symbol', '锯齿: 激光图案', '鋸齒: 雷射圖案', 'ジグザグ: レーザー図形', 'Зигзаг: лазерный символ', 'Cikcakk: lézerszimbólum', 'Zigzag: symbole laser', 'Zickzack: Lasersymbol', 'Zigzag: lasersymbool', 'متعرج: رمز ليزر', 'ซิกแซก: สัญลักษณ์เลเซอร์');
