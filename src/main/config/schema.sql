CREATE TABLE IF NOT EXISTS employee(id INT PRIMARY KEY, code VARCHAR(20) UNIQUE, remark VARCHAR(200), hired DATE, salary DECIMAL(12, 2));
MERGE INTO employee(id, code) KEY(id) VALUES (1, 'E1'), (2, 'E2'), (3, 'E3');
