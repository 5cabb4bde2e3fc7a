CREATE TABLE IF NOT EXISTS vcoin_pair_price (
    id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT PRIMARY KEY,
    trade_vcoin_code VARCHAR(32) NOT NULL,
    basic_vcoin_code VARCHAR(32) NOT NULL,
    `from` VARCHAR(32) NOT NULL,
    price DECIMAL(30, 10),
    usd_price DECIMAL(30, 10),
    cny_price DECIMAL(30, 10),
    open_price DECIMAL(30, 10),
    collect_time DATETIME,
    data_type INT,
    created_at DATETIME,
    updated_at DATETIME,
    UNIQUE KEY uk_pair_from (trade_vcoin_code, basic_vcoin_code, `from`)
);
