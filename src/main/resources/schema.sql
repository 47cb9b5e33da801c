CREATE TABLE IF NOT EXISTS auth_providers (id INT PRIMARY KEY, type VARCHAR(32), active BOOLEAN);
CREATE TABLE IF NOT EXISTS role_mappings (provider_id INT, principal VARCHAR(255), role VARCHAR(32), PRIMARY KEY (provider_id, principal));
CREATE TABLE IF NOT EXISTS users (id INT PRIMARY KEY, username VARCHAR(255) UNIQUE, password VARCHAR(255), provider VARCHAR(32), principals VARCHAR(1000));
CREATE TABLE IF NOT EXISTS user_tokens (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id INT REFERENCES users(id), label VARCHAR(255), hashed VARCHAR(255), expires_at TIMESTAMP, used_at TIMESTAMP);
MERGE INTO auth_providers VALUES (1, 'local', TRUE);
MERGE INTO role_mappings VALUES (1, 'admins', 'admin');
MERGE INTO users VALUES
  (1, 'admin', 'pbkdf2+sha512$10000$dtRrEGxaqacH4iG4JtLavA==$WHTCgmQ57W4GaTGK9kNbUBM6B+3eGOYn1zGtVGXy/hS85Q0pjIJsa7JU5Zz1shgR74c7iMiOEnkNmLZbV0BEYw==', 'local', 'admins,users'),
  (2, 'user', 'pbkdf2+sha512$10000$k5jryz5ISTss5di2/RI0eg==$TqlWQUFUXn5zyBbixRhccm9lA4PJCVG0CQFmji6h+ZTtYRrMRqlfWauLcZMmZcTYQYaXMvPLPfGUMbrb1CTQ3Q==', 'local', 'users');
